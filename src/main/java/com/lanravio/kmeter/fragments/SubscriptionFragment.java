/*
 * Runs a two-step paid subscription screen. It loads categories from the server, keeps only the
 * paid ones and lists them. Pressing Continue on a category asks Google Play Billing for the
 * category's plan products and then lists the plans. Pressing Continue again with a plan chosen
 * launches the Play purchase, and each completed purchase is reported back to the server before
 * the screen closes. The visibility of linearPlan decides which step is active, and the selection
 * fields and planList are shared between the click handlers and the asynchronous billing
 * callbacks.
 */
package com.lanravio.kmeter.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.adapters.SubscriptionCategoryAdapter;
import com.lanravio.kmeter.adapters.SubscriptionPlanAdapter;
import com.lanravio.kmeter.interfaces.FragmentPopupCallback;
import com.lanravio.kmeter.model.SubscriptionCategory;
import com.lanravio.kmeter.model.SubscriptionPlan;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.WVDateLib;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

public class SubscriptionFragment extends Fragment implements APICallback, FragmentPopupCallback, PurchasesUpdatedListener {

    private RestAPI restAPI;
    private MainActivity mainActivity;
    private RecyclerView subscriptionRecycle;
    /**
     * Holds only the categories whose isFree flag is 0, refilled each time the plan list API
     * succeeds.
     */
    private List<SubscriptionCategory> categoryList;
    /**
     * Plans of the currently chosen category; the SKU-details callback writes the billing type
     * into these same objects, so they must be the ones later passed to startPurchaseFlow.
     */
    private List<SubscriptionPlan> planList;
    private SubscriptionCategoryAdapter categoryAdapter;
    private SubscriptionPlanAdapter planAdapter;
    /**
     * Set by the category adapter's selection callback and cleared when the user goes back from
     * the plan list; null means Continue only shows a toast.
     */
    private SubscriptionCategory selectedCategory;
    private SubscriptionPlan selectedPlan;
    private LinearLayout linearPlan, linearImagePlan;
    /**
     * Adapter position of the chosen category; its parity picks the colour of the plan title text.
     */
    private int selectedPos;
    private TextView textPlan, textHeader, textClose, textTerms;
    private Button buttonContinue;
    private BillingClient mBillingClient;
    /**
     * Becomes true only once the billing connection reports OK; until then Continue on a category
     * fills planList but never queries or shows plans.
     */
    private boolean isClientReady;
    private  String TAG = "SubscriptionFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        // init must run before initAction because the listeners and setters there use the views
        // and the REST interface assigned in init.
        init(view);
        initAction();
        return view;
    }

    /**
     * this method is used to define views
     */
    private void init(View view) {
        // The activity is cast to MainActivity because the API helpers, the user id and the alert
        // dialog used later all live on it.
        restAPI = APICalling.webServiceInterface();
        mainActivity = (MainActivity) getActivity();
        subscriptionRecycle = view.findViewById(R.id.subscriptionRecycle);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        subscriptionRecycle.setLayoutManager(linearLayoutManager);

        linearPlan = view.findViewById(R.id.subscriptionLinearPlan);
        linearImagePlan = view.findViewById(R.id.subscriptionLinearImagePlan);
        textPlan = view.findViewById(R.id.subscriptionTextPlan);
        textHeader = view.findViewById(R.id.subscriptionTextHeader);
        textTerms = view.findViewById(R.id.subscriptionTextTerms);
        textClose = view.findViewById(R.id.subscriptionTextClose);
        buttonContinue = view.findViewById(R.id.buttonContinue);
    }

    /**
     * this method is used to setting listener and  data
     */
    private void initAction() {
        // Both lists are created here before any callback can fill them, so the adapters and the
        // SKU callback never see null lists.
        categoryList = new ArrayList<>();
        planList = new ArrayList<>();
        textClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity()!=null){
                    getActivity().onBackPressed();
                }
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected category, Continue does nothing except show a toast asking
                // the user to pick a plan.
                if (selectedCategory != null) {
                    // A title that is null or empty skips the whole step, including the purchase
                    // and the plan lookup.
                    if (selectedCategory.getTitle()!=null && selectedCategory.getTitle().length()>0
                        && selectedCategory.getSubTitle()!=null) {

                        // Even positions use the grey colour and odd positions the orange one; for
                        // example, position 0 is grey and position 3 is orange.
                        if (selectedPos % 2 == 0) {
                            textPlan.setTextColor(CommonMethods.getColorWrapper(getActivity(), R.color.subGrey));
                        } else {
                            textPlan.setTextColor(CommonMethods.getColorWrapper(getActivity(), R.color.subOrange));
                        }

                        // The title is bolded and the subtitle italicised inside one string. For
                        // title "Gold" and subtitle "Yearly", fullText is "Gold Yearly", the bold
                        // span covers 0 to 4 and the italic span covers 5 to 11.
                        String fullText = selectedCategory.getTitle() + " " + selectedCategory.getSubTitle();
                        Spannable spannable = new SpannableStringBuilder(fullText);
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), fullText.indexOf(selectedCategory.getTitle()),
                                fullText.indexOf(selectedCategory.getTitle()) + String.valueOf(selectedCategory.getTitle()).length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textPlan.setText(spannable);

                        if (selectedCategory.getSubTitle()!=null && selectedCategory.getSubTitle().length()>0){
                            spannable.setSpan(new StyleSpan(Typeface.ITALIC), fullText.indexOf(selectedCategory.getSubTitle()),
                                    fullText.indexOf(selectedCategory.getSubTitle()) + String.valueOf(selectedCategory.getSubTitle()).length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textPlan.setText(spannable);
                        }

                        // When the plan list is already showing, a chosen plan starts the purchase
                        // and no chosen plan raises an alert instead.
                        if (selectedPlan != null && linearPlan.getVisibility() == View.VISIBLE) {
                            startPurchaseFlow(selectedPlan);
                        } else if (linearPlan.getVisibility() == View.VISIBLE) {
                            mainActivity.show2ButtonAlert(SubscriptionFragment.this, getString(R.string.subscription), getString(R.string.select_subscription_plan), getString(R.string.okay), "", getString(R.string.subscription));
                        }
                        // When the plan list is hidden, this press is the first step: planList is
                        // refilled from the category, and the plan view only appears after the
                        // asynchronous SKU query returns.
                        if (linearPlan.getVisibility() == View.GONE) {
                            planList.clear();
                            planList.addAll(selectedCategory.getSubscriptionPlan());
                            if (isClientReady) {
                                callSubscriptionPlan(selectedCategory.getSubscriptionPlan());
                            }
                        }

                    }
                } else {
                    CommonMethods.showToast(getActivity(), getString(R.string.please_select_plan));
                }
            }
        });

        linearImagePlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back from the plans hides the plan section, rebuilds the category list,
                // and clears both selections so the next Continue starts from the first step
                // again.
                linearPlan.setVisibility(View.GONE);
                setCategoryAdapter();
                selectedCategory = null;
                selectedPlan = null;
            }
        });

        // The two clickable ranges are fixed character offsets into this string resource, so its
        // text must be at least 39 characters long or setSpan throws.
        SpannableString s = new SpannableString(getString(R.string.terms_conditions));

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                    if (selectedCategory != null) {
                        String url = selectedCategory.getTermsConditionUrl();

                        if (!(selectedCategory.getTermsConditionUrl().startsWith("http://") || selectedCategory.getTermsConditionUrl().startsWith("https://"))) {
                            url = "http://" + selectedCategory.getTermsConditionUrl();
                        }

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
            }
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour from the default span drawing but removes the underline.
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (selectedCategory != null) {
                    String url = selectedCategory.getPrivacyPolicyUrl();

                    if (!(selectedCategory.getPrivacyPolicyUrl().startsWith("http://") || selectedCategory.getPrivacyPolicyUrl().startsWith("https://"))) {
                        url = "http://" + selectedCategory.getPrivacyPolicyUrl();
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        s.setSpan(clickableSpan,  0, 20, Spannable. SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(clickableSpanPrivacy,  25, 39, Spannable. SPAN_EXCLUSIVE_EXCLUSIVE);
        textHeader.setText(s);
        // LinkMovementMethod is what makes the ClickableSpans in the header react to taps.
        textHeader.setMovementMethod(LinkMovementMethod.getInstance());
        textHeader.setHighlightColor(Color.RED);

        // The billing connection is started before the category request, but both finish
        // asynchronously, so isClientReady may still be false when the user first presses
        // Continue.
        setForInAppPurchase();
        callGetSubscriptionApi();
    }

    /**
     * this method is used to store the selected category and show its terms
     */
    public void selectedCategory(SubscriptionCategory category, int selectedPostion) {
        // Stores the chosen category and its position for the Continue handler; the header and
        // terms are shown only when the category has non-empty Android terms, otherwise they keep
        // whatever state they had.
        this.selectedCategory = category;
        selectedPos = selectedPostion;
        if (selectedCategory.getTermConditionAndroid()!=null && selectedCategory.getTermConditionAndroid().length()>0){
            textHeader.setVisibility(View.VISIBLE);
            textTerms.setText(CommonMethods.fromHtml(selectedCategory.getTermConditionAndroid()));
        }
    }

    /**
     * this method is used for select plan if sub category subscription
     */
    public void selectedPlan(SubscriptionPlan planObj) {
        this.selectedPlan = planObj;
    }

    /**
     * this method is used to setting data adapter for view subscription
     */
    private void setCategoryAdapter() {
        // Showing the category list always hides the terms header and clears the terms text until
        // a category with terms is chosen again.
        textHeader.setVisibility(View.GONE);
        textTerms.setText("");
        categoryAdapter = null;
        // A new adapter is built over the shared categoryList and handed this fragment so
        // selections come back through selectedCategory.
        categoryAdapter = new SubscriptionCategoryAdapter(getActivity(), categoryList, SubscriptionFragment.this);
        subscriptionRecycle.setAdapter(categoryAdapter);
    }

    private void setSubCategoryAdapter() {
        planAdapter = null;
        // The plan adapter reports taps through selectedPlan, which the Continue handler then
        // reads.
        planAdapter = new SubscriptionPlanAdapter(getActivity(), planList, this);
        subscriptionRecycle.setAdapter(planAdapter);
    }


    /**
     * this method is used for view subscription List
     */
    private void callGetSubscriptionApi() {
        try {
            // Registers this fragment as the receiver, so the response arrives in apiCallback,
            // matched by the API name string passed below.
            mainActivity.app.setApiCallback(this);
            HashMap<String, Object> map = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getSubscriptionPlan), map);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getSubscriptionPlan));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * this method is used for calling api after success
     */
    private void callUserSubscriptionApi(String orderId, String purchaseDate, String purchaseToken) {
        try {
            mainActivity.app.setApiCallback(this);
            // Sends the plan chosen on screen together with the Play order details; selectedPlan
            // must still be set when the purchase result arrives, since its id is read here.
            HashMap<String, Object> map = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId,
                    "plan_id", selectedPlan.getId(),
                    "purchase_date", purchaseDate,
                    "purchase_token", purchaseToken,
                    "purchase_type", "android",
                    "orderId", orderId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_userSubscription), map);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_userSubscription));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void apiCallback(JsonObject jsonObject, String apiName) {
        // Responses are told apart only by the API name string, which must match the name used
        // when the call was made.
        if (apiName.equals(getString(R.string.api_getSubscriptionPlan))) {
            int status = jsonObject.get("status").getAsInt();
            String msg = jsonObject.get("msg").getAsString();
            if (status == 1) {
                try {
                    JsonObject jsonObjectData = jsonObject.get("data").getAsJsonObject();
                    List<SubscriptionCategory> data = mainActivity.apiCalling.getDataList(jsonObjectData, "subscription_category", SubscriptionCategory.class);
                    categoryList.clear();
                    for (int i = 0; i < data.size(); i++) {
                        // Only categories whose isFree value is exactly 0 are listed, so free
                        // categories never reach the adapter.
                        if (data.get(i).getIsFree() == 0) {
                            categoryList.add(data.get(i));
                        }
                    }
                    // The adapter is rebuilt after the list is refilled so the RecyclerView shows
                    // the new data.
                    setCategoryAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        } else if (apiName.equals(getString(R.string.api_userSubscription))) {
            // A status of 1 means the server accepted the recorded purchase; any other status just
            // shows the server message and leaves the screen open.
            int status = jsonObject.get("status").getAsInt();
            String msg = jsonObject.get("msg").getAsString();
            if (status == 1) {
                try {
                    // After the server records the purchase, the message shows, then the screen
                    // closes.
                    CommonMethods.showToast(getActivity(), msg);
                    if (getActivity()!=null){
                        getActivity().onBackPressed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
    }

    @Override
    public void onFragmentPopupCallback(String tag, String caller, String message) {
        if (caller.equals(getString(R.string.subscription))) {
            tag.equals(getString(R.string.okay));
        }
    }

    private  void  setForInAppPurchase(){
        if (getActivity()!=null){
            // This fragment is the purchase listener, so every purchase result from the Play flow
            // comes back through onPurchasesUpdated.
            mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this).build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponseCode) {
                    // Any response code other than OK leaves isClientReady false.
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        isClientReady = true;
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "onBillingServiceDisconnected()");
                }
            });
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Only an OK code with a non-null list is handled as a purchase; cancellation and other
        // codes are just logged.
        if (responseCode == BillingClient.BillingResponse.OK
                && purchases != null) {
            // Each purchase in the list is sent to the server separately, with the purchase time
            // in milliseconds turned into a date string first.
            for (Purchase purchase : purchases) {
                CommonMethods.showLogs("bills log", purchase.getOriginalJson() + "  " + purchase.toString());
                try {
                    String purchaseDate = WVDateLib.milliSecToDate(purchase.getPurchaseTime());
                    callUserSubscriptionApi(purchase.getOrderId(), purchaseDate, purchase.getPurchaseToken());
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "onPurchasesUpdated() OK response: " + responseCode);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.d(TAG, "onPurchasesUpdated() cancel response: " + responseCode);
        } else {
            Log.d(TAG, "onPurchasesUpdated() other response: " + responseCode);
        }
    }

    private void callSubscriptionPlan(final List<SubscriptionPlan> plans) {
        // The plans' product ids become the SKU list, and the query asks for subscription products
        // only.
        List<String> skuList = new ArrayList<>();
        for (int i = 0; i < plans.size(); i++) {
            skuList.add(plans.get(i).getProductId());
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode == BillingClient.BillingResponse.OK
                        && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        String type = skuDetails.getType();

                        // Each returned SKU's type is copied onto every plan with the same product
                        // id; startPurchaseFlow later reads this type to build the billing
                        // request.
                        for (int i=0; i<planList.size(); i++){
                            if (skuDetails.getSku().equals(planList.get(i).getProductId())){
                                planList.get(i).setBillingType(type);
                            }
                        }

                        CommonMethods.showLogs(TAG, skuDetails.getSku() + " " + skuDetails.getTitle() +
                                " " + skuDetails.getPrice() + " " + skuDetails.getDescription() + " " + skuDetails.getType());

                        // This runs once for each returned SKU, so the plan section is shown and
                        // its adapter rebuilt repeatedly; when no SKUs come back, the plan list
                        // stays hidden.
                        if (planList.size()>0){
                            linearPlan.setVisibility(View.VISIBLE);
                            setSubCategoryAdapter();
                        }
                    }
                }
            }
        });
    }


    public void startPurchaseFlow(SubscriptionPlan planObj) {

        // Uses the plan's product id and the billing type filled in by the SKU query; the purchase
        // outcome does not come back here but through onPurchasesUpdated.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(planObj.getProductId())
                .setType(planObj.getBillingType())
                .build();
        // The returned code is only logged and does not change what the screen does.
        int responseCode = mBillingClient.launchBillingFlow(getActivity(), flowParams);
        CommonMethods.showLogs("error code", " " + responseCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the billing connection when the fragment is destroyed.
        destroy();
    }

    public void destroy() {
        // Assumes setForInAppPurchase created the client; when the fragment had no activity at
        // that point, mBillingClient is null here.
        mBillingClient.endConnection();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mainActivity != null) {
            // Tells the host activity that this screen is the current one each time it becomes
            // visible again.
            mainActivity.setCurrentFragment(5);
        }
    }
}
