package com.weltaren;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) { super(context, "weltaren.db", null, 1); }
    @Override public void onCreate(SQLiteDatabase db) { }
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { }
    public String[] orderById(long id) { return null; }
    public String[] orderLimit(long id) { return null; }
    public String[] heldLimitOrderFor(String payer, String via, long since) { return null; }
    public List<String[]> checkDeliveryOrders(long since) { return new ArrayList<>(); }
    public List<String[]> recentSentOrders(long since) { return new ArrayList<>(); }
    public List<String> deliveredOfferCodesSince(String phone, long since) { return new ArrayList<>(); }
    public String[] perkOrder(long id) { return null; }
    public void updateWorkerTransactionStatus(long id, String status, String note) { }
    public long saveWorkerTransaction(String source, String receipt, String phone, int amount, Offer offer, String status, String note) { return -1; }
    public long enqueuePaidOrder(String source, MpesaPayment p, String phone, Offer offer, String note) { return -1; }
    public boolean receiptExists(String receipt) { return false; }
    public void saveOrderSms(String receipt, String body) { }
    public String orderSms(String receipt) { return null; }
    public boolean forgetHeld(String receipt) { return false; }
    public boolean transactionHasStatus(long id, String status) { return false; }
    public void clearTransactionRetry(long id) { }
    public void recordDeliveredCustomerPurchase(long id) { }
    public int countStatus(String status) { return 0; }
    public boolean hasActiveUssdJob() { return false; }
    public void setOrderOffer(long id, Offer offer) { }
    public void addToOrderAmount(long id, int add) { }
    public boolean isOwnCustomer(long id, String phone, String receipt) { return false; }
    public int otherOrdersToPhoneSince(long id, String phone, long since) { return 0; }
    public int ordersForPhoneSince(String phone, long since) { return 0; }
    public void setUssdPath(long id, String path) { }
    public void addLog(String text) { }
    public void addUssdStep(long id, String kind, String text) { }
    public boolean hasUssdStep(long id, String kind) { return false; }
    public long firstStepAt(long id, String kind) { return 0; }
    public void setOrderLimit(long id, String outcome, String code, String name, boolean smsSent) { }
    public void setOrderLimitOutcome(long id, String outcome) { }
    public void switchOrderToBackup(long id, Offer offer, String note) { }
    public void switchOrderToBackup(long id, Offer offer, String note, boolean waitForIt) { }
    public PendingRequest matchPendingRequestByAmount(int amount, String code, long paidAt) { return null; }
    public void markPendingRequestMatched(long id) { }
    public MpesaReversalResult applyMpesaReversal(String origReceipt, String sms) { return new MpesaReversalResult(); }
    public void saveCustomOffer(Offer offer) { }
    public List<Offer> customOffers() { return new ArrayList<>(); }
    public void clearOfferMapping(String code) { }
    public int tokenBalance() { return 0; }
    public void addTokens(int n) { }
    public long planUntil() { return 0; }
    public List<ReplyTemplate> replyTemplates() { return new ArrayList<>(); }
    public void saveReplyTemplate(ReplyTemplate t) { }
    public long logSms(String phone, String key, String text) { return -1; }
    public long logSms(String phone, String key, String text, String receipt) { return -1; }
    public void setSmsResult(long id, String route, boolean sent) { }
    public void setSmsPending(long id, String route) { }
    public void confirmSimSms(long id, boolean ok) { }
}
