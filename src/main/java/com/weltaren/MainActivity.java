package com.weltaren;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

/** The app's main screen: dashboard, orders, customers, offers and SMS setup. */
public class MainActivity extends Activity {

    /** One background step of a customer screen. */
    interface CsStep {
        void run() throws Exception;
    }

    /** One page of the customer screens. */
    static class CsPage {
    }

    void _lambda$addOfferBulkBar$614$com_weltaren_MainActivity(List offers, int index, String firstText,
            String secondText, Runnable onDone, View view) {
    }

    void _lambda$showBuySms$830$com_weltaren_MainActivity(int[] selection, int index, EditText input, List items,
            int[] counts, Runnable onDone, View view) {
    }

    void _lambda$showCustomerProfile$318$com_weltaren_MainActivity(Customer customer,
            CustomerStats.Profile[] profiles, CsPage page, Map map, TextView[] views, LinearLayout layout1,
            LinearLayout layout2, LinearLayout layout3, LinearLayout layout4, LinearLayout layout5) {
    }

    void _lambda$showCustomerProfile$317$com_weltaren_MainActivity(CustomerStats.Profile[] profiles,
            CustomerStats.Q query, Customer customer, long time, TimeZone timeZone, CsPage page, Map map)
            throws Exception {
    }

    void _lambda$showCustomers$250$com_weltaren_MainActivity(CsPage page, CustomerStats.Q query, long time,
            TimeZone timeZone, List[] results, String text) throws Exception {
    }

    void _lambda$showFailedActions$162$com_weltaren_MainActivity(Consumer consumer, long id, String firstText,
            String secondText) {
    }

    void _lambda$fillOrderResults$46$com_weltaren_MainActivity(String[] labels, String[] values, String firstText,
            String secondText, View view) {
    }

    void _lambda$fillOrderResults$54$com_weltaren_MainActivity(int index, List items, String firstText,
            String secondText, View view) {
    }

    void _lambda$showOfferEditor$497$com_weltaren_MainActivity(EditText field1, EditText field2, EditText field3,
            EditText field4, String[] values, EditText field5, Offer offer, boolean[] flags, int[][] ranges,
            EditText field6, boolean firstFlag, boolean secondFlag, String text, View view) {
    }

    void _lambda$showOfferEditor$489$com_weltaren_MainActivity(String[] labels, String[] values, int index,
            List items, String[] selected, TextView label, View view) {
    }

    void _lambda$showOrderDetails$739$com_weltaren_MainActivity(long id, String firstText, String secondText,
            String thirdText, String fourthText) {
    }

    void _lambda$showOrderDetails$754$com_weltaren_MainActivity(long id, String firstText, String secondText,
            String thirdText) {
    }

    void _lambda$orderQuickActions$90$com_weltaren_MainActivity(long id, String firstText, String secondText) {
    }

    void _lambda$showQuickDialCategory$688$com_weltaren_MainActivity(Offer[] offers, EditText input,
            TextView label1, List firstItems, TextView label2, TextView label3, TextView label4, List secondItems,
            Button button) {
    }

    void _lambda$showRenewalForm$534$com_weltaren_MainActivity(String[] labels, String[] values, int index,
            List items, View view) {
    }

    void _lambda$showRouting$409$com_weltaren_MainActivity(String[] labels, String[] values, String text,
            List items, View view) {
    }

    void _lambda$showSmsSetup$825$com_weltaren_MainActivity(int[] state, String[] values1, String[] values2,
            EditText field1, EditText field2, EditText field3, EditText field4, EditText field5, EditText field6,
            EditText field7, EditText field8, EditText field9, EditText field10, EditText field11, View view) {
    }

    void _lambda$showSmsSetup$819$com_weltaren_MainActivity(String[] values1, LinearLayout layout1,
            LinearLayout layout2, LinearLayout layout3, TextView title, Button button, String[] values2,
            TextView[] labelViews, String[] values3, String[] values4, TextView label1, EditText field1,
            TextView label2, EditText field2, TextView label3, EditText field3, TextView label4, EditText field4,
            TextView label5, EditText field5, TextView label6, EditText field6, TextView label7, EditText field7,
            TextView label8, EditText field8, TextView label9, EditText field9, TextView label10,
            EditText field10, TextView label11) {
    }

    void _lambda$showUnmatched$185$com_weltaren_MainActivity(long id, Offer offer, String text, View view) {
    }
}
