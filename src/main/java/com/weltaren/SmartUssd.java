/*
 * Drives a live USSD purchase one screen at a time: reply() reads the text the network shows and
 * returns the next input to type, or a marker string that usually has a reason or a dial code
 * appended, for the caller to act on. Progress lives in WorkerPrefs so that each call resumes
 * where the last one stopped. The main values are a stage number, a taught-step pointer and a
 * navigation counter. Stage is 0 before the offer is chosen, 1 once it is chosen, 2 and 3 after
 * confirmation and payment screens are answered, and 100 or more while paging with MORE. Taught
 * steps go through nextStep() and each is checked against the screen. When the offer is not found,
 * the code walks menus by name (flexWalk, minsWalk), substitutes a same-priced offer (samePrice),
 * or asks notFound() for another route to redial. Matched menu lines, prices and the last guarded
 * failure are kept in one private preferences file, which learn(), knownPrice(), block() and
 * alert() share.
 */
package com.weltaren;

public final class SmartUssd {

    /**
     * Per offer code this file holds "line_" (the learned "number: text" menu line), "seen_" (when
     * it was seen) and "price_" (menu price), plus the alertCode/alertName/alertReason/alertAt
     * fields shown by alert().
     */
    private static final String PREFS_FILE = "offer_guard";
    /**
     * Stages from PAGE upward mean the taught path was left to page through a list. Every midFlow
     * and committed test uses "< PAGE", so paging never counts as having chosen or paid for the
     * offer.
     */
    private static final int PAGE = 100;      // stage value: we pressed MORE, list next
    /**
     * From stage 0 the first MORE sets 100 and each later one adds 1. So reply() presses MORE at
     * most four times (100, 101, 102, 103); at 103 the test "stage < MAX_PAGE" fails and the
     * search ends.
     */
    private static final int MAX_PAGE = 103;  // MORE is no longer pressed from this stage on

    private SmartUssd() {}

    // Markers that reply() puts in front of its answer, so the caller knows why.
    public static final String MAPPED = "__MAPPED__";
    /**
     * MAPPED and STRAY are returned bare, and REDIAL is followed by the code to dial. The other
     * markers, and the literal "__FAIL_FLOAT__" and "__FAIL_RETRY__" strings, either stand alone
     * or carry a reason text, so callers must match on the prefix.
     */
    public static final String ABANDON = "__ABANDON__";
    public static final String GUARD_FAIL = "__FAIL_GUARD__";
    public static final String MISMATCH = "__MISMATCH__";
    public static final String REDIAL = "__REDIAL__";
    public static final String SUCCESS = "__SUCCESS__";
    public static final String CHECK = "__CHECK__";
    public static final String CHECK_WRONG = "__CHECKWRONG__";
    public static final String STRAY = "__STRAY__";

    /** What to type next into the live USSD session, or a marker such as __WAIT__, __MAPPED__ or __ABANDON__. */
    public static String reply(android.content.Context context, String text, boolean fresh) {
        // Each early return below outranks everything after it, so the order of the blocks decides
        // which screen type wins. Progress screens come first, then the VERIFY stop,
        // invalid-choice recovery, echoed screens, Buy Once, judging after payment, the name
        // walks, taught steps and finally the free menu search. Several blocks act only on a fresh
        // screen, and the closing-message blocks only on one that is not fresh.
        int stage = WorkerPrefs.smartStage(context);
        Offer offer = OfferRules.findByCode(WorkerPrefs.smartCode(context));
        if (offer == null) return GUARD_FAIL + "The offer was deleted";
        // Only tail[1] is ever read: it is the payment choice used when the payment screen shows
        // no airtime line. An empty tail splits to a single empty element, so the fallback then
        // becomes "1".
        String[] tail = WorkerPrefs.smartTail(context).split(",");
        String hint = "";
        // Lowercasing with Locale.US keeps the substring tests the same on any device locale. A
        // null text becomes empty, so no test below can throw on it.
        String lower = text == null ? "" : text.toLowerCase(java.util.Locale.US);

        // A progress screen, not an answer yet.
        if (lower.contains("ussd code running") || lower.contains("running ussd")
                || lower.contains("please wait")) return "__WAIT__";

        // Examples: stage 1 is mid-flow but not committed, stages 2 and 3 are both, and stage 100
        // is neither. An offer-list MORE page therefore never blocks relearning or routing.
        boolean midFlowPhase = stage >= 1 && stage < PAGE;
        boolean committed = stage >= 2 && stage < PAGE;

        // VERIFY mode learns the menu, so it stops where the money starts.
        if (WorkerPrefs.isVerify(context) && OfferMatcher.isPaymentMode(lower)) return MAPPED;

        // Safaricom rejected a choice before payment: the learned path is stale.
        if (!committed && OfferMatcher.isInvalidChoice(lower)) {
            // This branch runs only before a confirmation was answered. After that point, text
            // that reads as an invalid choice is left to the judging block, because airtime may
            // already have moved.
            DatabaseHelper h = new DatabaseHelper(context);
            OfferRoutes.forget(context, offer.code);
            // A shortcut that led to a wrong choice is never offered again.
            if (OfferMatcher.isTemplate(offer.ussdStart)) {
                OfferRoutes.refuseShortcut(context, offer.code);
            }
            // The learned line is what produced the wrong choice - never reuse it.
            context.getSharedPreferences(PREFS_FILE, android.content.Context.MODE_PRIVATE)
                    .edit().remove("line_" + offer.code).remove("seen_" + offer.code).apply();
            // A failure to clear the stored mapping is ignored so the redial below still happens.
            try { h.clearOfferMapping(offer.code); } catch (Exception ignored) {}
            // Relearn only once; a second invalid choice while relearning gives up.
            if (WorkerPrefs.smartFallback(context)) return ABANDON + "Safaricom said invalid choice twice"
                    + " while relearning the menu: " + DeliveryText.clip(text);
            // The restart keeps the tail only for a template start code, and takes the navigation
            // hints from the same code. Steps are then set empty so the next dial finds the offer
            // by reading screens rather than by replaying the stale path.
            String offerUssd = offer.ussdStart == null ? "" : offer.ussdStart;
            boolean menuRun = OfferMatcher.isTemplate(offerUssd);
            String dial = OfferMatcher.root(offerUssd);
            WorkerPrefs.clearShortcut(context);
            WorkerPrefs.restartSmart(context, menuRun ? OfferMatcher.tail(offerUssd) : "",
                    OfferMatcher.navHints(offerUssd));
            WorkerPrefs.setSteps(context, "");
            WorkerPrefs.addTrace(context, "Safaricom said invalid choice " + "- relearning the menu");
            h.addUssdStep(WorkerPrefs.txId(context), "info",
                    "Safaricom changed its menu (invalid choice) - relearning " + "the path now");
            h.addLog(offer.name + ": Safaricom said invalid choice - learned path cleared, "
                    + "relearning the menu");
            // REDIAL carries the root of the start code, which the caller dials to begin the
            // session again.
            return REDIAL + dial;
        }

        // A screen that only echoes a code back is not an answer to this step.
        if (!fresh && (stage < 2 || stage >= PAGE) && DeliveryText.isEchoOnly(lower)) {
            // If it echoes what we just typed, Safaricom dropped the session.
            String bare = DeliveryText.echoValue(lower);
            // Non-digits are stripped from the last input so that it compares with the echoed
            // value. The emptiness checks keep a blank on either side from ever counting as a
            // dropped session; any other echo is ignored as STRAY.
            String sent = UssdAutomationService.lastSent()
                    .replaceAll("\\D", "");
            if (!sent.isEmpty() && !bare.isEmpty() && bare.equals(sent)) return ABANDON
                    + "Safaricom dropped the session (the phone showed \""
                    + DeliveryText.clip(text).trim() + "\")";
            return STRAY;
        }

        // Choose "Buy Once" when the menu also offers Auto Renew.
        if (midFlowPhase && fresh) {
            // Buy Once is taken on any fresh mid-flow screen, taught or not. The pointer advances
            // only when the taught step is that same number. For example, with steps ["2","1"],
            // index 1 and Buy Once at "1", the index becomes 2; had the taught step been "3", it
            // would stay for the next screen.
            String buyOnce = buyOnceOption(lower);
            if (buyOnce != null) {
                // Move the step pointer on only if the taught step is this same option.
                String[] menuSteps = WorkerPrefs.steps(context);
                int menuStepIndex = WorkerPrefs.stepIndex(context);
                if (menuStepIndex < menuSteps.length
                        && menuSteps[menuStepIndex].trim().equals(buyOnce))
                    WorkerPrefs.setStepIndex(context, menuStepIndex + 1);
                WorkerPrefs.addTrace(context, "chose Buy Once (option " + buyOnce
                        + "), not Auto Renew");
                // The stage is left unchanged, so the following confirmation and payment screens
                // are still handled by the mid-flow code.
                return buyOnce;
            }
        }

        // Past the payment step: judge Safaricom's answer.
        if (committed) {
            // VERIFY never goes past the payment step.
            if (WorkerPrefs.isVerify(context)) return MAPPED;
            // Low airtime is not a mis-mapping
            if (DeliveryText.isLowAirtime(lower)
                    && !DeliveryText.saysSuccess(lower)) return "__FAIL_FLOAT__";
            // Low airtime is tested before acceptance so that a low-balance message is never read
            // as a sale. It still wins if success wording is also present, because of the
            // !saysSuccess guard.
            if (DeliveryText.saysAccepted(lower)) return SUCCESS
                    + "Safaricom accepted the purchase: " + DeliveryText.clip(text);
            // Airtime was paid and the session ended on a network message.
            if (OfferMatcher.isNetworkError(lower)) {
                // After payment these two network texts are counted as delivered without judging.
                // Any other network error is judged first and is retried only on verdict 1.
                if (lower.contains("connection problem") || lower.contains("invalid mmi"))
                    return SUCCESS + "Paid with airtime, no error from Safaricom";
                DeliveryText.Result r = DeliveryText.judge(
                        text, offer.name, offer.validity, WorkerPrefs.receiver(context));
                if (r.verdict == 1) return "__FAIL_RETRY__" + r.reason;
                return SUCCESS + "Paid with airtime, Safaricom closed the session without an error: "
                        + DeliveryText.clip(text);
            }
            // verdict 0 is taken as success, 2 as CHECK_WRONG and 1 as a retryable failure unless
            // airtime is low. Any other value falls through to the close check and then to the
            // later mid-flow code.
            DeliveryText.Result r = DeliveryText.judge(
                    text, offer.name, offer.validity, WorkerPrefs.receiver(context));
            if (r.verdict == 0) return SUCCESS + r.reason;
            if (r.verdict == 2) return CHECK_WRONG + r.reason;
            if (r.verdict == 1) {
                // A failure caused by low airtime is not retried.
                if (DeliveryText.isLowAirtime(lower)) return "__FAIL_FLOAT__";
                return "__FAIL_RETRY__" + r.reason;
            }
            // Paid, and the session closed without a menu: count it as done so it is
            // not bought again.
            if (!fresh && OfferMatcher.options(lower).size() < 2) {
                // After payment, a screen that is not fresh and shows fewer than two options is
                // treated as the session closing. Counting it as SUCCESS keeps the same offer from
                // being bought a second time.
                return SUCCESS + "Paid with airtime, no error from Safaricom: "
                        + DeliveryText.clip(text);
            }
        } else if (!fresh && OfferMatcher.options(lower).size() < 2
                && !OfferMatcher.isNetworkError(lower)) {
            // A closing message before payment.
            if (DeliveryText.isLowAirtime(lower)) return "__FAIL_FLOAT__";
            // Refused cleanly, nothing bought.
            if (DeliveryText.saysFailed(lower))
                return ABANDON + "Safaricom said: " + DeliveryText.clip(text);
        }

        // Flex: walk *444#, find FLEX, and choose the line that is this offer.
        if (stage == 0 && fresh && OfferMatcher.flexUnits(offer.name) > 0
                && WorkerPrefs.steps(context).length == 0
                && !OfferMatcher.isNetworkError(lower)) {
            // Runs only on the first fresh screen of an offer whose name has flex units and which
            // has no taught steps. A null result falls through to the next walkers.
            String flex = flexWalk(context, offer, text, lower);
            if (flex != null) return flex;
        }

        // Mins: walk the *544# menu by name.
        if (stage == 0 && fresh && WorkerPrefs.steps(context).length == 0
                && !OfferMatcher.isNetworkError(lower)) {
            // The learned route outranks the offer's own start code; the start code is used only
            // when no route is current.
            String listedCode = OfferRoutes.current(context);
            if (listedCode.isEmpty()) listedCode = offer.ussdStart == null ? "" : offer.ussdStart;
            if (OfferMatcher.minsWalkOffer(listedCode, offer.name, offer.type)) {
                // minsWalk returns null on a screen it does not treat as a menu, so control then
                // continues to the taught steps and the general search.
                String mins = minsWalk(context, offer, text, lower);
                if (mins != null) return mins;
            }
        }

        // The steps we were taught
        String step = nextStep(context, offer, text, lower, fresh, stage);
        // A null result means no taught step applied: paging, a screen that is not fresh, steps
        // used up, or a network error.
        if (step != null) return step;

        // Walked the whole taught path without reaching the offer: walk the Mins menu
        // by name from here.
        if (stage == 0 && fresh && !OfferMatcher.isNetworkError(lower)
                && WorkerPrefs.steps(context).length > 0
                && WorkerPrefs.stepIndex(context) >= WorkerPrefs.steps(context).length) {
            // This runs when every taught step was used and the offer is still not chosen. Marking
            // the number as sent first makes minsWalk search the screen by content, instead of
            // starting again with Buy For Other.
            String start = OfferRoutes.current(context);
            if (start.isEmpty()) start = offer.ussdStart == null ? "" : offer.ussdStart;
            if (OfferMatcher.minsWalkOffer(start, offer.name, offer.type)) {
                WorkerPrefs.setSmartPhoneSent(context);
                String minsFresh = minsWalk(context, offer, text, lower);
                if (minsFresh != null) return minsFresh;
            }
        }

        // Safaricom did not accept the code: before the offer is chosen, try another route.
        if (OfferMatcher.isNetworkError(lower)) {
            // Another route is tried only before an offer is chosen or while paging. If notFound()
            // has no route left and answers GUARD_FAIL, the ABANDON message quoting the network
            // text is returned instead.
            if (stage == 0 || stage >= PAGE) {
                String note = notFound(context, offer, "Safaricom did not accept the code", false);
                if (!note.startsWith(GUARD_FAIL)) return note;
            }
            return ABANDON + "Safaricom did not accept the code ("
                    + DeliveryText.clip(text).trim() + ")";
        }

        // A *180 route is a shortcut; it is not walked like a menu.
        String root = OfferRoutes.current(context);
        if (root.isEmpty()) root = offer.ussdStart == null ? "" : offer.ussdStart;
        // A learned "*180" route counts as a shortcut. Shortcuts skip the brand, Buy for Other and
        // navigation steps below, and a number prompt after the offer was chosen on one is
        // refused.
        boolean learnedShortcut = root.startsWith("*180");
        if (OfferMatcher.asksForNumber(lower)) {
            if (midFlowPhase && (learnedShortcut || WorkerPrefs.smartPhoneSent(context)))
                return GUARD_FAIL + "Safaricom asked for the number again after the offer was chosen";
            // Any receiver that toLocal() does not turn into exactly ten characters is refused
            // before typing, so a malformed number never reaches the network.
            String phone = OfferMatcher.toLocal(WorkerPrefs.receiver(context));
            if (phone.length() != 10) return GUARD_FAIL + "Customer number is not valid";
            WorkerPrefs.setSmartPhoneSent(context);
            return phone;
        }

        // The offer was chosen: walk the confirmation and payment screens.
        if (stage != 0 && stage < PAGE) {
            // At stage 1, on a menu route where the number has not gone in, a Buy for Other option
            // is still chosen before confirming.
            if (stage == 1 && !learnedShortcut && !WorkerPrefs.smartPhoneSent(context)) {
                int other = OfferMatcher.otherNumberOption(lower, true);
                if (other > 0) return String.valueOf(other);
            }

            // Did we actually reach what we meant to pay for?
            if (stage <= 2 && fresh && !OfferMatcher.isOfferList(lower))
            {
                // The confirmation text is compared with the offer's name, validity and receiver
                // only at stages 1 and 2, on fresh screens that are not offer lists. A difference
                // stops the sale before payment.
                String mismatch = DeliveryText.mismatch(text, offer.name,
                        offer.validity, WorkerPrefs.receiver(context));
                if (mismatch != null) return GUARD_FAIL + mismatch;
            }

            // On a plain menu route, reaching payment or confirmation without the customer's
            // number having gone in means the bundle would go to the line doing the dialling.
            // evenIfChosen lets notFound() try another route even though an offer is already
            // chosen.
            if (!learnedShortcut && !OfferMatcher.isTemplate(offer.ussdStart)
                    && !WorkerPrefs.smartPhoneSent(context)
                    && (OfferMatcher.isPaymentMode(lower)
                    || confirmOption(lower) != null))
                return notFound(context, offer,
                        "This menu never asked for the customer's number, so the "
                        + "bundle would go to your own line", true);

            if (OfferMatcher.isPaymentMode(lower)) {
                // Pay with airtime; else the second tail step, else 1.
                int airtime = OfferMatcher.airtimeOption(lower);
                // Stage 3 marks the payment answer. The choice is the airtime line if one is
                // found, else tail[1] when present, else "1". For example, tail "1,2" gives "2"
                // when no airtime line is shown.
                WorkerPrefs.setSmartStage(context, 3);
                return String.valueOf(airtime > 0 ? airtime : (tail.length > 1 && !tail[1].isEmpty() ? tail[1] : "1"));
            }
            // Still on confirmation screens - take the next confirm step in order.
            if (stage <= 3) {
                // Each confirmation moves the stage on by one: 1 becomes 2 (committed), and 2
                // becomes 3. Stages above 3 are no longer handled here and only wait.
                String confirm = confirmOption(lower);
                if (confirm != null) {
                    // VERIFY looks, it does not buy.
                    if (WorkerPrefs.isVerify(context)) return MAPPED;
                    WorkerPrefs.setSmartStage(context, stage + 1);
                    return confirm;
                }
            }
            // Any other mid-flow screen is treated as still loading.
            return "__WAIT__";
        }

        // A payment screen before any offer was chosen: the offer could not be checked.
        if (OfferMatcher.isPaymentMode(lower)) {
            // A payment screen at stage 0 or while paging means no offer line was ever checked.
            // Routing elsewhere keeps the code from paying for something unchecked.
            return notFound(context, offer,
                    "Safaricom skipped the offer list, so the app could not check "
                            + "the offer", false);
        }
        // This uses numberPrompt(), a separate test from asksForNumber() above. It catches a
        // number prompt reached without a Buy for Other press.
        if (!learnedShortcut && !WorkerPrefs.smartPhoneSent(context)
                && fresh && OfferMatcher.numberPrompt(lower)) {
            String phone = OfferMatcher.toLocal(WorkerPrefs.receiver(context));
            if (phone.length() == 10) {
                WorkerPrefs.setSmartPhoneSent(context);
                WorkerPrefs.addTrace(context, "entered the customer number "
                        + "(no MORE needed)");
                return phone;
            }
        }

        // Anything that isMenu() rejects is awaited rather than answered, so no digit is typed
        // into a screen that has no options.
        if (!isMenu(lower, OfferMatcher.options(lower))) return "__WAIT__";

        // Offers of a brand live in that brand's own list; open it first.
        String[] names = OfferMatcher.brandWords(offer.name);
        // The brand list is opened at most once per run, because smartBrand stays set. The opening
        // happens only at stage 0 and never on a shortcut.
        if (names.length > 0 && !learnedShortcut && !WorkerPrefs.smartBrand(context) && stage == 0) {
            int brandOpt = OfferMatcher.brandOption(lower, names);
            if (brandOpt > 0) {
                WorkerPrefs.setSmartBrand(context);
                // smartNav is one counter shared by brand, Buy for Other, period, navigation and
                // MORE presses. The caps below (8 here and in the navigation block) therefore
                // limit the total number of presses, not each kind separately.
                WorkerPrefs.setSmartNav(context, WorkerPrefs.smartNav(context) + 1);
                WorkerPrefs.addTrace(context, "found " + names[0].toUpperCase(java.util.Locale.US)
                        + " at option " + brandOpt);
                return String.valueOf(brandOpt);
            }
            // Buy for Other, until the customer's number has been sent.
            int other = WorkerPrefs.smartPhoneSent(context)
                    ? -1 : OfferMatcher.otherNumberOption(lower, false);
            if (other > 0) {
                WorkerPrefs.setSmartNav(context, WorkerPrefs.smartNav(context) + 1);
                return String.valueOf(other);
            }
            // A screen showing the brand's name is itself the brand's list.
            if (OfferMatcher.screenNamesBrand(lower, names)) {
                WorkerPrefs.setSmartBrand(context);
            } else {
            // An offer list without the brand's name still counts if the offer is on it;
            // otherwise page on with MORE, a bounded number of times.
            OfferMatcher.Match early = null;
            // An offer list without the brand's name still counts as the brand's list if find()
            // places the offer on it. Otherwise the code pages with MORE until the counter reaches
            // 8, then routes elsewhere.
            if (OfferMatcher.isOfferList(lower))
                early = OfferMatcher.find(context,
                        offer.code, lower, offer.name, offer.validity, offer.amount,
                        knownPrice(context, offer.code));
            if (early == null || !early.ok) {
                String more = OfferMatcher.moreOption(lower);
                if (more != null && WorkerPrefs.smartNav(context) < 8) {
                    WorkerPrefs.setSmartNav(context, WorkerPrefs.smartNav(context) + 1);
                    return more;
                }
                // names[0] is safe to read here because this block runs only when names is not
                // empty.
                return notFound(context, offer, names[0].toUpperCase(java.util.Locale.US)
                        + " is not on this menu: " + DeliveryText.clip(text), false);
            }
            WorkerPrefs.setSmartBrand(context);
            WorkerPrefs.addTrace(context, names[0].toUpperCase(java.util.Locale.US)
                    + " list opened without its name - " + early.line + " is at option " + early.option);
            }
        }
        // The offer may be a named line on a page that is not an offer list.
        if (names.length > 0 && !learnedShortcut && stage == 0
                && !OfferMatcher.isOfferList(lower)) {
            // The offer may be a named line on a page that is not an offer list. When find()
            // matches it, the stage moves to 1 and the line, its price and the route are recorded,
            // exactly as for any other chosen offer.
            OfferMatcher.Match direct = OfferMatcher.find(context,
                    offer.code, lower, offer.name, offer.validity, offer.amount,
                    knownPrice(context, offer.code));
            if (direct.ok) {
                WorkerPrefs.setSmartStage(context, 1);
                learn(context, offer.code, direct.option, direct.line, direct.menuPrice);
                OfferRoutes.learn(context, offer.code);
                return String.valueOf(direct.option);
            }
        }
        if (names.length > 0 && !learnedShortcut && stage == 0 && WorkerPrefs.smartBrand(context)
                && !WorkerPrefs.smartPhoneSent(context)
                && !OfferMatcher.isOfferList(lower)) {
            // Inside the brand's list, choose the period that fits the offer's hours.
            int hours = OfferMatcher.offerHours(offer.name, offer.validity);
            // A zero or negative period result means no period fits, and control moves on to the
            // generic navigation.
            int period = OfferMatcher.periodOption(lower, hours);
            if (period > 0) {
                WorkerPrefs.setSmartNav(context, WorkerPrefs.smartNav(context) + 1);
                return String.valueOf(period);
            }
        }
        // An offer with no brand may already be on the first menu.
        if (names.length == 0 && !learnedShortcut && stage == 0
                && !OfferMatcher.isOfferList(lower)) {
            // Same direct search as above, but for offers with no brand words, so no brand list is
            // opened first.
            OfferMatcher.Match direct = OfferMatcher.find(context,
                    offer.code, lower, offer.name, offer.validity, offer.amount,
                    knownPrice(context, offer.code));
            if (direct.ok) {
                WorkerPrefs.setSmartStage(context, 1);
                WorkerPrefs.addTrace(context, "found the bundle on the first menu at option "
                        + direct.option);
                learn(context, offer.code, direct.option, direct.line, direct.menuPrice);
                OfferRoutes.learn(context, offer.code);
                return String.valueOf(direct.option);
            }
        }
        // Not an offer list yet: navigate towards it, a bounded number of presses.
        if (!OfferMatcher.isOfferList(lower) && stage == 0) {
            // Eight presses without reaching an offer list end this route. The hint for each press
            // is taken by index: hints "3,1" give "3" on the first press, "1" on the second and
            // none after that.
            int nav = WorkerPrefs.smartNav(context);
            if (nav >= 8) return notFound(context, offer, "Could not reach the offer menu", false);
            String[] hints = WorkerPrefs.smartHints(context).split(",");
            if (nav < hints.length) hint = hints[nav];
            // navPickCallback is used for callback offers and for every menu route; navPick only
            // for a shortcut route on an offer that is not a callback. A negative pick means no
            // way forward was found.
            int pick = (OfferMatcher.isCallback(offer.type) || !learnedShortcut)
                    ? OfferMatcher.navPickCallback(lower,
                    OfferMatcher.callbackKind(offer.name),
                    OfferMatcher.offerHours(offer.name, offer.validity),
                    WorkerPrefs.smartPhoneSent(context), nav, hint)
                    : OfferMatcher.navPick(lower, offer.type, hint);
            if (pick < 0) return notFound(context, offer, "Could not find the way to the "
                    + "offer menu. Safaricom showed: "
                    + DeliveryText.clip(text), false);
            WorkerPrefs.setSmartNav(context, nav + 1);
            return String.valueOf(pick);
        }

        // Choose Buy for Other before the customer's number is in.
        if (!learnedShortcut && !WorkerPrefs.smartPhoneSent(context)) {
            // On an offer list, before the number is in, Buy for Other is chosen ahead of the
            // offer itself.
            int other = OfferMatcher.otherNumberOption(lower, false);
            if (other > 0) {
                WorkerPrefs.addTrace(context, "chose Buy for Other (option " + other + ")");
                return String.valueOf(other);
            }
        }

        // Find the offer here, not trust the number
        OfferMatcher.Match chosen = OfferMatcher.find(context, offer.code,
                lower, offer.name, offer.validity, offer.amount,
                knownPrice(context, offer.code));
        // The offer's position is found by matching the list against the offer's details, not
        // taken from any stored option number. This keeps a reordered list from buying the wrong
        // line.
        if (chosen.ok) {
            WorkerPrefs.setSmartStage(context, 1);
            learn(context, offer.code, chosen.option, chosen.line, chosen.menuPrice);
            OfferRoutes.learn(context, offer.code);
            return String.valueOf(chosen.option);
        }

        // Not on this page: open Monthly or press MORE. Capped by MAX_PAGE.
        if (chosen.notHere && stage < MAX_PAGE) {
            // A monthly offer may sit in the Monthly submenu.
            String monthly = OfferMatcher.monthlyOption(lower);
            // Monthly is opened only from the first page and only for offers that wantsMonthly()
            // accepts. Setting PAGE means this jump cannot be taken again.
            if (stage == 0 && monthly != null && OfferMatcher.wantsMonthly(offer.name, offer.validity)) {
                WorkerPrefs.setSmartStage(context, PAGE);
                return monthly;
            }
            String more = OfferMatcher.moreOption(lower);
            if (more != null) {
                // Count the pages we have moved through.
                WorkerPrefs.setSmartStage(context, stage == 0 ? PAGE : stage + 1);
                return more;
            }
        }

        if (OfferMatcher.isOfferList(lower)) {
            // A value of 0 means no taught option; samePrice() then searches the list for each
            // candidate.
            String moved = samePrice(context, offer, text, lower, 0);
            if (moved != null) return moved;
        }

        // The network text is appended only when the offer was missing from a visible offer list.
        // Otherwise the navigation hint (often empty) follows the reason.
        return notFound(context, offer, chosen.reason
                + (chosen.notHere && OfferMatcher.isOfferList(lower)
                ? ". Safaricom showed: " + DeliveryText.clip(text) : hint), false);
    }

    /** Another offer at the same price and on the same menu root, sold in this one's place. */
    private static String samePrice(android.content.Context context, Offer offer,
                                    String text, String lower, int stepOption) {
        // Substitution is skipped in VERIFY and dry runs and off offer lists. A candidate must
        // have a different code, the same callback kind, and a start code with the same root as
        // this offer.
        if (offer != null && !WorkerPrefs.isVerify(context) && !WorkerPrefs.isDry(context)
                && OfferMatcher.isOfferList(lower)) {
            String root = OfferMatcher.root(offer.ussdStart == null ? "" : offer.ussdStart);
            for (Offer alt : OfferRules.candidatesAtAmount(offer.amount)) {
                if (alt != null && alt.code != null && !alt.code.equals(offer.code)
                        && OfferMatcher.isCallback(alt.type)
                        == OfferMatcher.isCallback(offer.type)
                        && root.equals(OfferMatcher.root(alt.ussdStart == null ? "" : alt.ussdStart))) {
                    int price = 0;
                    String line;
                    int option;
                    // The taught option fits the other offer: take it as it is.
                    if (stepOption > 0 && OfferMatcher.checkLine(text, stepOption, alt.name,
                            alt.validity, alt.amount, knownPrice(context, alt.code)) == null) {
                        // The taught option is reused when checkLine() finds no fault with it for
                        // the candidate. Its line text and price come from the option with that
                        // number; if several share the number, the last one wins.
                        line = "";
                        for (OfferMatcher.Option o : OfferMatcher.options(lower)) {
                            if (o.number == stepOption) {
                                line = o.text;
                                price = OfferMatcher.priceOf(o.text);
                            }
                        }
                        option = stepOption;
                    } else {
                        // Otherwise the candidate is searched for on the list; a candidate with no
                        // match is skipped and the loop tries the next one.
                        OfferMatcher.Match match = OfferMatcher.find(context,
                                alt.code, lower, alt.name, alt.validity, alt.amount, knownPrice(context, alt.code));
                        if (match.ok) {
                            option = match.option;
                            line = match.line;
                            price = match.menuPrice;
                        } else {
                            option = -1;
                            line = "";
                        }
                    }
                    if (option <= 0) continue;
                    long txId = WorkerPrefs.txId(context);
                    // The run is switched to the candidate's code before it is learned. Later
                    // calls of reply() then find the candidate and check the confirmation against
                    // its name.
                    WorkerPrefs.setSmartCode(context, alt.code, alt.name);
                    WorkerPrefs.setSmartStage(context, 1);
                    learn(context, alt.code, option, line, price);
                    OfferRoutes.learn(context, alt.code);
                    DatabaseHelper h = new DatabaseHelper(context);
                    // The order itself is changed to the substitute so that its record matches
                    // what is bought.
                    h.setOrderOffer(txId, alt);
                    String note = "Safaricom sells " + alt.name + " at this price right now, not " + offer.name
                            + " - sent " + alt.name + " (same price, option " + option + ")";
                    WorkerPrefs.addTrace(context, note);
                    h.addUssdStep(txId, "info", note);
                    h.addLog("Order " + txId + ": " + note);
                    return String.valueOf(option);
                }
            }
        }
        return null;
    }

    /** Try the next route to the offer; when there is none, fail with the reason and the routes tried. */
    private static String notFound(android.content.Context context, Offer offer,
                                   String reason, boolean evenIfChosen) {
        // Three outcomes are possible: a failed shortcut is refused and the menu is walked
        // instead, another route is redialled, or the sale ends with GUARD_FAIL, the reason and
        // the list of routes tried.
        int stage = WorkerPrefs.smartStage(context);
        boolean midFlow = stage >= 1 && stage < PAGE;
        boolean committed = stage >= 2 && stage < PAGE;
        // A shortcut that failed: never use it again, walk the menu instead.
        if (!committed && WorkerPrefs.shortcutUsed(context)) {
            // The current route is read before refuseShortcut(), because it supplies the restart
            // tail, hints and dial root.
            String current = OfferRoutes.current(context);
            OfferRoutes.refuseShortcut(context, offer.code);
            WorkerPrefs.clearShortcut(context);
            WorkerPrefs.restartSmart(context, OfferMatcher.isTemplate(current)
                    ? OfferMatcher.tail(current) : "",
                    OfferMatcher.navHints(current));
            // Steps come from the full shortcut code so that its numbers can guide the menu walk.
            // If the current route is empty, the offer's own start code is dialled.
            WorkerPrefs.setSteps(context, OfferMatcher.steps(WorkerPrefs.shortcutFull(context)));
            WorkerPrefs.addTrace(context, "shortcut did not work (" + reason + ") - walking the menu");
            return REDIAL + OfferMatcher.root(current.isEmpty() ? offer.ussdStart : current);
        }
        // No route switch is made once a confirmation was answered. While an offer is chosen but
        // nothing is committed, a switch happens only when the caller passes evenIfChosen.
        if (!committed && (!midFlow || evenIfChosen)) {
            String next = OfferRoutes.next(context, offer);
            if (next != null) {
                WorkerPrefs.restartSmart(context, OfferMatcher.isTemplate(next)
                        ? OfferMatcher.tail(next) : "",
                        OfferMatcher.navHints(next));
                WorkerPrefs.setSteps(context, OfferMatcher.steps(next));
                return REDIAL + OfferMatcher.root(next);
            }
        }
        return GUARD_FAIL + reason + OfferRoutes.triedText(context);
    }

    /** The next taught step, checked against what the screen shows; null when there is none. */
    private static String nextStep(android.content.Context context, Offer offer,
                                   String text, String lower, boolean fresh, int stage) {
        // Paging stages ignore taught steps, because the taught numbers no longer line up with the
        // page shown.
        if (stage >= PAGE) return null;
        String[] steps = WorkerPrefs.steps(context);
        int stepIndex = WorkerPrefs.stepIndex(context);
        // Screens that are not fresh, a used-up path, and network errors all return null, so
        // reply() handles them itself.
        if (!fresh || stepIndex >= steps.length || OfferMatcher.isNetworkError(lower)) return null;
        String step = steps[stepIndex].trim();
        // "H" is the # key.
        if ("H".equals(step)) {
            // A number prompt with fewer than two options leaves "H" unused. Returning null lets
            // reply() type the number; the pointer stays, so "#" is sent on a later screen.
            if (OfferMatcher.asksForNumber(lower)
                    && OfferMatcher.options(lower).size() < 2) return null;
            WorkerPrefs.addTrace(context, "pressed # as the code says");
            WorkerPrefs.setStepIndex(context, stepIndex + 1);
            return "#";
        }
        // Either spelling marks the step where the customer's number goes. That step is answered
        // by the block at the end of this method.
        boolean phoneStep = "Pn".equals(step) || "{PHONE}".equals(step);
        java.util.List<OfferMatcher.Option> options = OfferMatcher.options(lower);
        boolean numberPrompt = OfferMatcher.asksForNumber(lower) && options.size() < 2;
        // A one-go dial should land on the payment screen at stage 1. If it does not, the flag is
        // cleared and another route is tried, even though an offer is chosen.
        if (WorkerPrefs.oneShot(context) && stage == 1 && !OfferMatcher.isPaymentMode(lower)) {
            WorkerPrefs.setOneShot(context, false);
            WorkerPrefs.addTrace(context, "one-go Bingwa dial did not open the payment screen - walking the menu");
            return notFound(context, offer, "The one-go Bingwa dial did not open the payment screen: "
                    + DeliveryText.clip(text), true);
        }
        if (numberPrompt && !phoneStep && WorkerPrefs.smartPhoneSent(context))
            return GUARD_FAIL + "Safaricom asked for the customer's number twice";

        // Numeric and other non-phone steps run here, unless the screen asks for a number that has
        // not yet been sent.
        if (!phoneStep && (!numberPrompt || WorkerPrefs.smartPhoneSent(context))) {
            // Monthly is opened by its name, wherever it is now.
            if (stage == 0 && step.matches("\\d{1,2}")
                    && OfferMatcher.wantsMonthly(offer.name, offer.validity)
                    && !WorkerPrefs.monthlyOpened(context)) {
                String monthly = OfferMatcher.monthlyOption(lower);
                if (monthly != null) {
                    // The pointer moves past the taught Monthly step only when at least two steps
                    // remain after it. For example, steps ["1","4","2","1"] at index 1 give 4-1-1
                    // = 2, so it moves. With fewer left, the same taught step is used on the next
                    // screen.
                    boolean stepsLeft = steps.length - stepIndex - 1 >= 2;
                    if (!monthly.equals(step) && stepsLeft) {
                        WorkerPrefs.addTrace(context, "Safaricom moved Monthly from option " + step
                                + " to option " + monthly);
                        new DatabaseHelper(context).addLog(offer.name + ": Monthly is option "
                                + monthly + " now (the code says " + step + ") - opened it by its name");
                    }
                    WorkerPrefs.setMonthlyOpened(context);
                    if (stepsLeft) WorkerPrefs.setStepIndex(context, stepIndex + 1);
                    return monthly;
                }
            }
            // On the offer list, check that the taught option is this offer.
            if (OfferMatcher.isOfferList(lower) && stage == 0) {
                if (step.matches("\\d{1,2}")) {
                    // checkLine() returns null when the taught number's line fits the offer; any
                    // other value becomes the mismatch reason text.
                    String wrong = OfferMatcher.checkLine(text, Integer.parseInt(step),
                            offer.name, offer.validity, offer.amount, knownPrice(context, offer.code));
                    if (wrong != null) {
                        OfferMatcher.Match match = OfferMatcher.find(context,
                                offer.code, lower, offer.name, offer.validity, offer.amount,
                                knownPrice(context, offer.code));
                        if (match.ok) {
                            WorkerPrefs.addTrace(context, "Safaricom moved this offer from option " + step
                                    + " to option " + match.option);
                            new DatabaseHelper(context).addLog(offer.name
                                    + ": Safaricom moved it from option " + step + " to " + match.option
                                    + " - the app found it and sent the right bundle");
                            WorkerPrefs.setSmartStage(context, 1);
                            learn(context, offer.code, match.option, match.line, match.menuPrice);
                            OfferRoutes.learn(context, offer.code);
                            WorkerPrefs.setStepIndex(context, stepIndex + 1);
                            return String.valueOf(match.option);
                        }
                        // When the offer is not on this page, MORE is pressed and the stage
                        // becomes PAGE. Later calls then search each page with find() instead of
                        // following taught steps.
                        if (match.notHere) {
                            String more = OfferMatcher.moreOption(lower);
                            if (more != null) {
                                WorkerPrefs.addTrace(context, "option " + step
                                        + " is another bundle - looking on the next page");
                                WorkerPrefs.setSmartStage(context, PAGE);
                                WorkerPrefs.setStepIndex(context, stepIndex + 1);
                                return more;
                            }
                        }
                        // The taught option number is passed in, so a candidate already sitting
                        // there is taken without a search.
                        String moved = samePrice(context, offer, text, lower, Integer.parseInt(step));
                        if (moved != null) {
                            WorkerPrefs.setStepIndex(context, stepIndex + 1);
                            return moved;
                        }
                        // MISMATCH carries checkLine()'s reason, plus either find()'s reason or a
                        // note that the offer is nowhere on the list.
                        return MISMATCH + wrong
                                + (!match.notHere && !match.reason.isEmpty() ? ". " + match.reason
                                : ". The offer is not anywhere on Safaricom's list");
                    }
                    // The taught number fits, so its line and price are stored for the next sale.
                    for (OfferMatcher.Option o : options) {
                        if (String.valueOf(o.number).equals(step)) {
                            learn(context, offer.code, o.number, o.text, OfferMatcher.priceOf(o.text));
                            break;
                        }
                    }
                    WorkerPrefs.setSmartStage(context, 1);
                    OfferRoutes.learn(context, offer.code);
                    WorkerPrefs.setStepIndex(context, stepIndex + 1);
                    return step;
                }
                // A step that is not a number cannot be checked on an offer list, so the offer is
                // searched for by content instead.
                OfferMatcher.Match match = OfferMatcher.find(context, offer.code,
                        lower, offer.name, offer.validity, offer.amount, knownPrice(context, offer.code));
                if (!match.ok) {
                    String moved = samePrice(context, offer, text, lower, 0);
                    if (moved != null) {
                        WorkerPrefs.setStepIndex(context, stepIndex + 1);
                        return moved;
                    }
                    return notFound(context, offer, match.reason, false);
                }
                WorkerPrefs.setSmartStage(context, 1);
                learn(context, offer.code, match.option, match.line, match.menuPrice);
                OfferRoutes.learn(context, offer.code);
                WorkerPrefs.setStepIndex(context, stepIndex + 1);
                return String.valueOf(match.option);
            }
            // The offer is chosen: confirmation and payment screens.
            if (stage >= 1 && stage < PAGE) {
                // VERIFY stops on the first confirmation that is not a payment screen, so it never
                // answers one.
                if (WorkerPrefs.isVerify(context) && confirmOption(lower) != null
                        && !OfferMatcher.isPaymentMode(lower)) return MAPPED;
                String mismatch = DeliveryText.mismatch(text, offer.name, offer.validity,
                        WorkerPrefs.receiver(context));
                // A mismatch stops the sale only at stage 1. From stage 2 the check is skipped,
                // because a confirmation was already answered.
                if (mismatch != null && stage < 2) return GUARD_FAIL + mismatch;
                if (OfferMatcher.isPaymentMode(lower)) {
                    int airtime = OfferMatcher.airtimeOption(lower);
                    // The airtime line shown on the screen outranks the taught number for the
                    // payment choice.
                    if (airtime > 0) step = String.valueOf(airtime);
                    WorkerPrefs.setSmartStage(context, 3);
                } else {
                    String confirm = confirmOption(lower);
                    if (confirm != null) step = confirm;
                    // The stage moves forward by at least one and never stays below 2: stage 1
                    // becomes 2, and stage 3 becomes 4.
                    WorkerPrefs.setSmartStage(context, Math.max(stage + 1, 2));
                }
                WorkerPrefs.setStepIndex(context, stepIndex + 1);
                return step;
            }
            // Flex: the offer is found on the Flex list by its name.
            if (OfferMatcher.flexUnits(offer.name) > 0 && step.matches("\\d{1,2}") && stage == 0) {
                if (OfferMatcher.isFlexList(lower)) {
                    Integer flexChoice = null;
                    // The taught number is kept only if its line fits the offer; otherwise the
                    // line is found by name on the list.
                    for (OfferMatcher.Option o : options) {
                        if (String.valueOf(o.number).equals(step)
                                && OfferMatcher.flexFits(o.text, offer.name, offer.validity)) {
                            flexChoice = o.number;
                        }
                    }
                    if (flexChoice == null) {
                        int flexOption = OfferMatcher.flexOption(lower, offer.name, offer.validity);
                        if (flexOption < 0) {
                            String more = OfferMatcher.moreOption(lower);
                            // Up to four MORE presses are made on the list here, using the shared
                            // navigation counter.
                            if (more != null && WorkerPrefs.smartNav(context) < 4) {
                                WorkerPrefs.setSmartNav(context, WorkerPrefs.smartNav(context) + 1);
                                WorkerPrefs.addTrace(context, offer.name
                                        + " is not on this Flex page - looking on the next page");
                                return more;
                            }
                            return MISMATCH + offer.name + " (" + offer.validity
                                    + ") is not on Safaricom's Flex list: " + DeliveryText.clip(text);
                        }
                        WorkerPrefs.addTrace(context, "Safaricom moved " + offer.name + " from option " + step
                                + " to option " + flexOption);
                        flexChoice = flexOption;
                    }
                    for (OfferMatcher.Option o : options) {
                        if (o.number == flexChoice.intValue()) {
                            learn(context, offer.code, o.number, o.text, OfferMatcher.priceOf(o.text));
                        }
                    }
                    WorkerPrefs.setSmartStage(context, 1);
                    OfferRoutes.learn(context, offer.code);
                    WorkerPrefs.setStepIndex(context, stepIndex + 1);
                    return String.valueOf(flexChoice);
                }
                // On the first step, FLEX is opened by its name wherever it now sits. A first menu
                // without it ends this route.
                int flexMenu = OfferMatcher.flexMenuOption(lower);
                if (flexMenu >= 0 && stepIndex == 0) {
                    if (!String.valueOf(flexMenu).equals(step)) {
                        WorkerPrefs.addTrace(context, "FLEX is option " + flexMenu + " here (code said " + step + ")");
                    }
                    WorkerPrefs.setStepIndex(context, stepIndex + 1);
                    return String.valueOf(flexMenu);
                }
                if (stepIndex == 0 && options.size() >= 2) {
                    return notFound(context, offer, "This *444# menu has no FLEX line: "
                            + DeliveryText.clip(text), false);
                }
            }
            // A taught step that is the airtime or confirm option moves the stage on.
            if (step.matches("\\d{1,2}")) {
                // A taught number that equals the airtime or confirm option advances the stage: 3
                // for payment, 2 for confirmation.
                boolean pay = OfferMatcher.isPaymentMode(lower)
                        && String.valueOf(OfferMatcher.airtimeOption(lower)).equals(step);
                boolean confirm = !pay && step.equals(confirmOption(lower));
                if (confirm && WorkerPrefs.isVerify(context)) return MAPPED;
                if (pay || confirm) {
                    WorkerPrefs.setSmartStage(context, pay ? 3 : 2);
                    WorkerPrefs.setStepIndex(context, stepIndex + 1);
                    return step;
                }
            }
            // Mins is opened by its name, wherever it is now.
            if (step.matches("\\d{1,2}") && WorkerPrefs.smartPhoneSent(context)
                    && "MINUTES".equals(OfferRoutes.kind(offer))) {
                // After the number is in, a minutes offer opens Mins by its name when the taught
                // number differs from where Mins now sits.
                int mins = OfferMatcher.minsMenuOption(lower);
                if (mins >= 0 && !String.valueOf(mins).equals(step)) {
                    boolean same = false;
                    for (OfferMatcher.Option o : options) {
                        if (String.valueOf(o.number).equals(step) && o.number == mins) same = true;
                    }
                    if (!same) {
                        WorkerPrefs.addTrace(context, "Mins is option " + mins + " here (code said " + step + ")");
                        new DatabaseHelper(context).addLog(offer.name
                                + ": Safaricom moved Mins from option " + step + " to " + mins
                                + " - opened it by its name");
                        WorkerPrefs.setStepIndex(context, stepIndex + 1);
                        return String.valueOf(mins);
                    }
                }
            }
            // On the first menu, Bingwa is chosen by its name.
            if (stepIndex == 0 && options.size() >= 2 && step.matches("\\d{1,2}")) {
                // On the first menu the loop keeps the last option whose text contains the
                // searched word. It is chosen whenever the taught option's text lacks that word.
                OfferMatcher.Option bingwa = null;
                OfferMatcher.Option taught = null;
                for (OfferMatcher.Option o : options) {
                    if (o.text.toLowerCase(java.util.Locale.US).contains("bingwa")) bingwa = o;
                    if (String.valueOf(o.number).equals(step)) taught = o;
                }
                if (bingwa != null && (taught == null
                        || !taught.text.toLowerCase(java.util.Locale.US).contains("bingwa"))) {
                    WorkerPrefs.addTrace(context, "Bingwa is now option " + bingwa.number
                            + " (code said " + step + ")");
                    WorkerPrefs.setStepIndex(context, stepIndex + 1);
                    return String.valueOf(bingwa.number);
                }
            }
            // A menu without the taught option.
            if (isMenu(lower, options) && step.matches("\\d{1,2}")) {
                // A menu that lists neither the taught number nor a reply with it means the path
                // is stale, so another route is tried.
                boolean listed = false;
                for (OfferMatcher.Option o : options) {
                    if (String.valueOf(o.number).equals(step)) {
                        listed = true;
                        break;
                    }
                }
                if (!listed && !OfferMatcher.showsReply(lower, step)) {
                    return notFound(context, offer, "Safaricom's menu has no option " + step + ": "
                            + DeliveryText.clip(text), false);
                }
            }
            // Any other numeric step is sent as taught and the pointer moves on.
            WorkerPrefs.setStepIndex(context, stepIndex + 1);
            return step;
        }

        // The customer's number.
        if (!numberPrompt && options.size() >= 2) {
            // A screen with two or more options, where the code expected the number, means the
            // menu changed; it is routed elsewhere rather than filled in.
            return notFound(context, offer, "Safaricom showed a menu where the code expected the customer's number: "
                    + DeliveryText.clip(text), false);
        }
        String phone = OfferMatcher.toLocal(WorkerPrefs.receiver(context));
        if (phone.length() != 10) return GUARD_FAIL + "Customer number is not valid";
        // A second number prompt after the offer was chosen ends the sale instead of sending the
        // number again.
        if (stage >= 1 && stage < PAGE && WorkerPrefs.smartPhoneSent(context))
            return GUARD_FAIL + "Safaricom asked for the number again after the offer was chosen";
        WorkerPrefs.setSmartPhoneSent(context);
        // The pointer moves only on a phone step. When a number prompt arrives over some other
        // step, that step is still pending for the next screen.
        if (phoneStep) WorkerPrefs.setStepIndex(context, stepIndex + 1);
        return phone;
    }

    /**
     * Finds this offer on the list that isFlexList() recognises. On a fresh first dial it opens
     * the FLEX line by name, pages with MORE up to six times, and reopens the code once when an
     * old confirmation or payment screen is still showing. It returns null on screens that are not
     * menus, so reply() can continue.
     */
    private static String flexWalk(android.content.Context context, Offer offer,
                                   String text, String lower) {
        java.util.List<OfferMatcher.Option> options = OfferMatcher.options(lower);
        int nav = WorkerPrefs.smartNav(context);

        if (OfferMatcher.isFlexList(lower)) {
            // Choose the line that is this offer, by its name.
            int right = OfferMatcher.flexOption(lower, offer.name, offer.validity);
            if (right > 0) {
                for (OfferMatcher.Option o : options) if (o.number == right)
                    learn(context, offer.code, o.number, o.text, OfferMatcher.priceOf(o.text));
                WorkerPrefs.setSmartStage(context, 1);
                OfferRoutes.learn(context, offer.code);
                WorkerPrefs.addTrace(context, "chose " + offer.name + " at option " + right);
                return String.valueOf(right);
            }
            String more = OfferMatcher.moreOption(lower);
            if (more != null && nav < 6) {
                WorkerPrefs.setSmartNav(context, nav + 1);
                return more;
            }
            return MISMATCH + offer.name + " (" + offer.validity
                    + ") is not on Safaricom's Flex list: "
                    + DeliveryText.clip(text);
        }

        if (!isMenu(lower, options)) return null;

        // A payment or confirmation screen on a fresh dial is an old session still
        // open: dial again once, then give up.
        if (OfferMatcher.isPaymentMode(lower) || confirmOption(lower) != null) {
            // If smartFallback is already set, the session is not restarted a second time.
            // Otherwise the smart state is restarted with no tail or hints, and the start code is
            // dialled again.
            if (WorkerPrefs.smartFallback(context)) return GUARD_FAIL
                    + "An old Safaricom screen stayed open: "
                    + DeliveryText.clip(text);
            WorkerPrefs.restartSmart(context, "", "");
            WorkerPrefs.addTrace(context, "an old Safaricom screen was still open "
                    + "- closed it and dialled again");
            return REDIAL + OfferMatcher.root(offer.ussdStart);
        }

        // Find FLEX itself, by its name.
        int flex = OfferMatcher.flexMenuOption(lower);
        // FLEX must be a positive option number here. flexMenuOption() results of zero or below
        // fall through to MORE.
        if (flex > 0) {
            WorkerPrefs.setSmartNav(context, nav + 1);
            WorkerPrefs.addTrace(context, "found FLEX at option " + flex);
            return String.valueOf(flex);
        }
        String more = OfferMatcher.moreOption(lower);
        if (more != null && nav < 6) {
            WorkerPrefs.setSmartNav(context, nav + 1);
            WorkerPrefs.addTrace(context, "no FLEX on this page - pressed MORE (" + more + ")");
            return more;
        }
        return notFound(context, offer,
                "Could not find FLEX on *444#: " + DeliveryText.clip(text), false);
    }

    
    /**
     * Walks the *544# menu by name for a minutes offer. Before the customer's number is in, it
     * tries Buy For Other, then Monthly, then MORE. Afterwards it searches the list by content,
     * then opens Mins, then one matching sub-category, then chooses by price. The smartBrand and
     * smartSubCat flags record which of these levels have been opened, and ten presses on the
     * shared counter end the walk.
     */
    private static String minsWalk(android.content.Context context, Offer offer,
                                   String text, String lower) {
        java.util.List<OfferMatcher.Option> options = OfferMatcher.options(lower);
        int nav = WorkerPrefs.smartNav(context);
        // sent decides which half of the walk runs. reply() may set it before calling, to skip Buy
        // For Other.
        boolean sent = WorkerPrefs.smartPhoneSent(context);

        // Once the customer's number is in, look for the offer on this list by its content.
        if (sent) {
            // Content matching runs before the menu check, so an offer list too short for isMenu()
            // can still be chosen.
            OfferMatcher.Match match = OfferMatcher.find(context, offer.code, lower,
                    offer.name, offer.validity, offer.amount, knownPrice(context, offer.code));
            if (match.ok) {
                WorkerPrefs.setSmartStage(context, 1);
                learn(context, offer.code, match.option, match.line, match.menuPrice);
                OfferRoutes.learn(context, offer.code);
                WorkerPrefs.addTrace(context, "chose " + offer.name + " at option " + match.option);
                return String.valueOf(match.option);
            }
            // Inside a sub-category, choose by price.
            if (WorkerPrefs.smartSubCat(context)) {
                // Inside a sub-category, the line is chosen by the offer's amount or its last
                // known menu price; nothing is learned for it here.
                String opt = OfferMatcher.findByPriceInSubCat(lower, offer.amount,
                        knownPrice(context, offer.code));
                if (opt != null) {
                    WorkerPrefs.setSmartStage(context, 1);
                    WorkerPrefs.addTrace(context, "chose sub-category option " + opt
                            + " by price for " + offer.name);
                    return opt;
                }
            }
        }
        // A non-menu screen returns null so reply() can continue with its other handlers.
        if (!isMenu(lower, options)) return null;

        // A payment or confirmation screen on a fresh dial is an old session still
        // open: dial again once, then give up.
        if (OfferMatcher.isPaymentMode(lower) || confirmOption(lower) != null) {
            if (WorkerPrefs.smartFallback(context)) return GUARD_FAIL
                    + "An old Safaricom screen stayed open: "
                    + DeliveryText.clip(text);
            WorkerPrefs.restartSmart(context, "", "");
            WorkerPrefs.addTrace(context, "an old Safaricom screen was still open - closed it and dialled again");
            return REDIAL + OfferMatcher.root(offer.ussdStart);
        }
        // Ten presses on the shared counter end this route; notFound() may then redial another
        // one.
        if (nav >= 10) return notFound(context, offer,
                "Could not reach the Mins menu on *544#: " + DeliveryText.clip(text), false);

        // Before the customer's number is in: Buy For Other, else Monthly, else MORE.
        if (!sent) {
            int other = OfferMatcher.otherNumberOption(lower, false);
            if (other > 0) {
                WorkerPrefs.setSmartNav(context, nav + 1);
                WorkerPrefs.addTrace(context, "chose Buy For Other (option " + other + ")");
                return String.valueOf(other);
            }
            String monthly = OfferMatcher.monthlyOption(lower);
            if (monthly != null) {
                WorkerPrefs.setSmartNav(context, nav + 1);
                WorkerPrefs.addTrace(context, "opened Monthly (option " + monthly
                        + ") to buy for the customer's number");
                return monthly;
            }
            String more = OfferMatcher.moreOption(lower);
            if (more != null) {
                WorkerPrefs.setSmartNav(context, nav + 1);
                return more;
            }
            // The message names the Monthly and Buy For Other path joined by a single
            // right-pointing angle quote character.
            return notFound(context, offer, "Could not find Monthly \u203a Buy For Other "
                    + "on *544#: " + DeliveryText.clip(text), false);
        }

        // Inside Mins: page on, or open the matching sub-category once.
        if (WorkerPrefs.smartBrand(context)) {
            // Once Mins is open, MORE pages are exhausted first. The matching sub-category is then
            // opened once, and if none fits, the offer is reported missing.
            String more = OfferMatcher.moreOption(lower);
            if (more != null) { WorkerPrefs.setSmartNav(context, nav + 1); return more; }

            if (!WorkerPrefs.smartSubCat(context)) {
                String subCat = OfferMatcher.minsSubCategoryOption(lower, offer.type);
                if (subCat != null) {
                    WorkerPrefs.setSmartSubCat(context);
                    WorkerPrefs.setSmartNav(context, nav + 1);
                    WorkerPrefs.addTrace(context, "navigating into sub-category option "
                            + subCat + " for " + offer.name);
                    return subCat;
                }
            }

            return MISMATCH + offer.name + " (" + offer.validity
                    + ") is not on Safaricom's Mins menu: "
                    + DeliveryText.clip(text);
        }
        // Open Mins by its name.
        int mins = OfferMatcher.minsMenuOption(lower);
        // Zero counts as a valid option number here, unlike in flexWalk().
        if (mins >= 0) {
            WorkerPrefs.setSmartBrand(context);
            WorkerPrefs.setSmartNav(context, nav + 1);
            WorkerPrefs.addTrace(context, "opened Mins (option " + mins + ")");
            return String.valueOf(mins);
        }

        // Going HOME does not clear the sent flag, so the next screens are still searched as if
        // the customer's number is in.
        String home = OfferMatcher.homeOption(lower);
        if (home != null) {
            WorkerPrefs.setSmartNav(context, nav + 1);
            WorkerPrefs.addTrace(context, "went back to HOME (" + home + ") - the customer's number is kept");
            return home;
        }
        String more = OfferMatcher.moreOption(lower);
        if (more != null) {
            WorkerPrefs.setSmartNav(context, nav + 1);
            return more;
        }
        return notFound(context, offer,
                "Could not find Mins on *544#: " + DeliveryText.clip(text), false);
    }

    /** Two or more options make a menu; a single option counts only on a screen that is
     *  not a number prompt and has MORE, HOME or a 0 reply. */
    static boolean isMenu(String lower, java.util.List<OfferMatcher.Option> options) {
        // Example: a screen with one option and a number prompt is not a menu. One option together
        // with MORE is a menu. No options at all is never a menu.
        if (options.size() >= 2) return true;
        if (options.size() != 1) return false;
        return !OfferMatcher.asksForNumber(lower) && (
                OfferMatcher.moreOption(lower) != null
                || OfferMatcher.homeOption(lower) != null
                || OfferMatcher.showsReply(lower, "0"));
    }

    /**
     * Every screen passed here is treated as fresh.
     */
    public static String reply(android.content.Context context, String text) {
        return reply(context, text, true);
    }

    /** Do we know the buying PIN has gone in yet? */
    public static boolean paid(android.content.Context context) {
        // True only in smart mode, at a committed stage below PAGE, and with commitSent set.
        return WorkerPrefs.isSmart(context)
                && WorkerPrefs.smartStage(context) >= 2
                && WorkerPrefs.smartStage(context) < PAGE
                && WorkerPrefs.commitSent(context);
    }

    /** "Buy Once" - but only when Auto Renew / Renewal is also one of the choices. */
    static String buyOnceOption(String lower) {
        // Example: "1. Buy Once" and "2. Auto Renew" return "1". "Buy Once" without any renew line
        // returns null. A line mentioning "renew" is never taken as the once option, because of
        // the else-if.
        java.util.List<OfferMatcher.Option> options = OfferMatcher.options(lower);
        if (options.size() < 2) return null;
        boolean renew = false;
        String once = null;
        for (OfferMatcher.Option o : options) {
            String low = o.text.toLowerCase(java.util.Locale.US).replaceAll("[^a-z ]", " ")
                    .replaceAll("\\s+", " ").trim();
            if (low.contains("renew")) renew = true;
            else if (low.contains("buy once") || low.equals("once")
                    || low.contains("one time") || low.contains("onetime")) once = String.valueOf(o.number);
        }
        return renew ? once : null;
    }

    // The option whose text confirms (confirm, yes, accept, ok); null if there is none.
    private static String confirmOption(String lower) {
        // The first option, in list order, whose lowercased text starts with confirm, yes or
        // accept, or equals ok, is chosen.
        for (OfferMatcher.Option o : OfferMatcher.options(lower)) {
            String t = o.text.toLowerCase(java.util.Locale.US);
            if (t.startsWith("confirm") || t.startsWith("yes")
                    || t.startsWith("accept") || t.equals("ok")) return String.valueOf(o.number);
        }
        return null;
    }

    /** Something was wrong before any airtime moved. A real order goes to block(); without
     *  one the transaction is marked failed, the alert is kept and the queue moves on. */
    public static void stopMismatch(android.content.Context context, long id, String reason) {
        // An id above zero is handed to block() whole. Only ids of zero or below take the path
        // that marks the transaction failed and moves on.
        if (id > 0) { block(context, id, reason); return; }
        try { OfferHealth.failed(context, WorkerPrefs.smartCode(context), reason); }
        catch (Exception ignored) {}
        DatabaseHelper h = new DatabaseHelper(context);
        String code = WorkerPrefs.smartCode(context);
        Offer offer = OfferRules.findByCode(code);
        String name = offer == null ? code : offer.name;
        try { UssdTimeoutScheduler.cancel(context, id); } catch (Exception ignored) {}
        // The status text says no airtime was used, because this path runs only before payment.
        h.updateWorkerTransactionStatus(id, "FAILED",
                "Stopped before paying - " + reason + ". No airtime was used. Fix the offer,"
                + " then tap Retry.");
        // Remember WHICH offer tripped it.
        prefs(context)
                .edit().putString("alertCode", code).putString("alertName", name)
                .putString("alertReason", reason)
                .putLong("alertAt", System.currentTimeMillis()).apply();
        // alert() shows the alert written above for a day.
        h.addLog("Sale of " + name + " stopped before paying: " + reason);
        ServerSync.alert(context, "guard", "Sale of " + name + " stopped: " + reason);
        // Close the flow and move on to the next queued sale.
        WorkerPrefs.stop(context);
        UssdQueueManager.scheduleNext(context);
        android.content.Intent intent = new android.content.Intent("com.weltaren.REFRESH_DASHBOARD");
        // Only this app receives the refresh.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Stop a sale before any airtime is spent. A test order is failed, a bad number fails
     *  at once, any other order waits for the offer; the offer stays on. */
    public static void block(android.content.Context context, long id, String reason) {
        // The offer's health is marked failed before the order is handled. Any error there is
        // ignored so the order is still dealt with.
        DatabaseHelper h = new DatabaseHelper(context);
        String code = WorkerPrefs.smartCode(context);
        try { OfferHealth.failed(context, code, reason); }
        catch (Exception ignored) {}
        Offer offer = OfferRules.findByCode(code);
        String name = offer == null ? code : offer.name;
        // Test orders go through the normal failure path, and a bad number fails at once. Every
        // other order is held by waitForOffer() until the offer can be sold.
        if (UssdRetryManager.isTestOrder(context, id)) {
            UssdRetryManager.handleFailure(context, id,
                    "Offer Guard stopped before paying: " + reason + ". No airtime was used");
        } else if (UssdRetryManager.badNumber(reason)) {
            // A bad number will not get better on a retry.
            UssdRetryManager.failNow(context, id,
                    "Offer Guard stopped before paying: " + reason);
        } else UssdRetryManager.waitForOffer(context, id,
                "Offer Guard stopped before paying: " + reason);
        // Remember WHICH offer tripped it, for the dashboard banner.
        prefs(context)
                .edit().putString("alertCode", code).putString("alertName", name)
                .putString("alertReason", reason)
                .putLong("alertAt", System.currentTimeMillis()).apply();
        h.addLog("Offer Guard stopped a sale of " + name + " (offer stays on): " + reason);
        ServerSync.alert(context, "guard", "Offer Guard stopped a sale of " + name + ": " + reason);
        // The broadcast is limited to this app's package, like the one in stopMismatch().
        android.content.Intent intent = new android.content.Intent(
                "com.weltaren.REFRESH_DASHBOARD");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    // ---- store ----
    private static android.content.SharedPreferences prefs(android.content.Context c) {
        return c.getSharedPreferences(PREFS_FILE, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Stores the line as "number: text", so option 3 with text "1GB 24hrs" becomes "3: 1GB 24hrs",
     * together with the current time. A price of zero or less leaves any earlier price untouched.
     */
    private static void learn(android.content.Context context, String code, int number, String text, int menuPrice) {
        android.content.SharedPreferences.Editor e = prefs(context).edit()
                .putString("line_" + code, number + ": " + text)
                .putLong("seen_" + code, System.currentTimeMillis());
        if (menuPrice > 0) e.putInt("price_" + code, menuPrice);
        e.apply();
    }

    /** The price Safaricom used for this offer last time (0 = never seen). */
    public static int knownPrice(android.content.Context context, String code) {
        // knownPrice() returns 0 when no price was ever stored for the code.
        return prefs(context).getInt("price_" + code, 0);
    }

    /** Forget the learned price, line and time of an offer. */
    public static void forgetPrice(android.content.Context context, String code) {
        // Clears the learned price, line and seen time together.
        prefs(context).edit()
                .remove("price_" + code).remove("line_" + code).remove("seen_" + code).apply();
    }

    /** The menu line we last learned for an offer; empty if we never have. */
    public static String learnedLine(android.content.Context context, String code) {
        return prefs(context).getString("line_" + code, "");
    }

    /** When the menu line we hold was last SEEN on Safaricom's screen (0 = unknown). */
    public static long learnedAt(android.content.Context context, String code) {
        return prefs(context).getLong("seen_" + code, 0);
    }

    /** The last guarded failure, for the dashboard to show (null when none).
     *  Kept for a day. */
    public static String[] alert(android.content.Context context) {
        // Alerts are read from the same file that stopMismatch() and block() write.
        android.content.SharedPreferences p = prefs(context);
        String code = p.getString("alertCode", "");
        if (code.isEmpty()) return null;
        // 86,400,000 ms is 24 × 60 × 60 × 1000, or one day. An alert with no alertAt reads as time
        // 0 and so is always too old.
        if (System.currentTimeMillis() - p.getLong("alertAt", 0) > 86_400_000L) return null;
        return new String[]{code, p.getString("alertName", ""), p.getString("alertReason", "")};
    }

    public static void clearAlert(android.content.Context context) {
        // Removing alertCode alone is enough, because alert() returns null when it is empty. The
        // other fields are overwritten by the next alert.
        prefs(context).edit().remove("alertCode").apply();
    }
}
