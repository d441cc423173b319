/*
 * Replies to a one-word SMS asking for offers with a single text that lists what can be bought
 * now. SmsStatus.asker decides whether the text is such a request, and OfferRules supplies the
 * offers. These are filtered, sorted cheapest first and de-duplicated. The list is then shortened
 * until the filled-in text fits CustomerSms.limit, and sendText sends it.
 */
package com.weltaren;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Answers customers who text to ask for the offer list. */
public class SmsOffers {

    // One-word asks: OFFERS, PRICES, MENU, and in Swahili OFA or BEI.
    private static final String WORDS = "OFFERS?|PRICES?|MENU|OFA|BEI";

    /**
     * A customer texting OFFERS (or OFA, BEI) gets the offers on sale now with their prices,
     * cheapest first, and where to pay, in as many offers as fit one SMS.
     */
    public static boolean handle(Context context, String sender, String body) {
        String phone = SmsStatus.asker(sender, body, WORDS);
        if (phone == null) {
            return false;
        }
        boolean sw = Lang.isSw(context, phone);
        OfferRules.ensureLoaded(context);
        List<Offer> sale = new ArrayList<>();
        List<String> items = new ArrayList<>();
        for (Offer o : OfferRules.all()) {
            // Only active, priced, non-callback offers that OfferPolicy allows and whose hours are
            // open now are listed.
            if (o != null && o.active && o.amount > 0 && !OfferMatcher.isCallback(o.type)
                    && OfferPolicy.allowed(o) && OfferHours.openNow(o.code)) {
                sale.add(o);
            }
        }
        Collections.sort(sale, (a, b) -> a.amount - b.amount);
        for (Offer o : sale) {
            String item = SmsFit.shortOffer(CustomerSms.offerLabel(o.code, o.name)) + " KES " + o.amount;
            // Two offers with the same short label and price would read the same, so that line
            // appears once.
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        String payto = CustomerSms.payTo(context);
        String tail = (payto.isEmpty() ? "" : (sw ? " Lipa kwa " : " Pay to ") + payto + ".") + " {shop}";
        String text;
        if (items.isEmpty()) {
            text = sw ? "Habari {name}, hakuna ofa inayouzwa sasa. Jaribu tena baadaye. {shop}"
                    : "Hi {name}, no offers are on sale right now. Please try again later. {shop}";
        } else {
            // Offers are dropped from the dearest end until the list fits one SMS.
            int limit = CustomerSms.limit(context);
            int n = items.size();
            // n is tested before it drops: with three items the text is tried with 3, then 2, then
            // 1, and the one-item text is kept even if it still does not fit.
            do {
                text = (sw ? "Ofa: " : "Offers: ") + String.join(", ", items.subList(0, n)) + "." + tail;
            } while (n-- > 1 && !SmsFit.fits(SmsFit.clean(CustomerSms.fill(context, text, phone, "", "")), limit));
        }
        CustomerSms.sendText(context, phone, text, "offer_list");
        return true;
    }
}
