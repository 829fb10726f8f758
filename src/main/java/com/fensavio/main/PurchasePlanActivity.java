/*
 * Shows the upgrade-to-pro screen and runs the in-app purchase for the "function_pro" product.
 * onCreate starts a BillingProcessor, and the carousel is built only when the onBillingInitialized
 * callback fires, using the listing's price and a button label that says whether the product is
 * already owned. Pressing the card's button shows a progress dialog and then either restores or
 * buys; onProductPurchased and restorePro both lead to applyPro. applyPro grants the upgrade
 * locally, rebuilds the carousel without a button, saves the order id and closes the progress
 * dialog that onBillingError also closes. Back navigation sets a result and then either finishes
 * or shows an interstitial.
 */
package com.fensavio.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.fensavio.ad.InterstitalCommon;
import com.fensavio.badge.HighlightTextView;
import com.fensavio.plan.BuyItem;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.plan.PurchasePlanCarouselPicker;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own billing handler, so the BillingProcessor created in onCreate reports
 * initialization, purchases and errors back to the callbacks in this class.
 */
public class PurchasePlanActivity extends ActivitiesManagerActivity implements BillingProcessor.IBillingHandler {
    private BillingProcessor bp;
    private ProgressDialog progressDialog;
    public static String PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";
    private InterstitalCommon interstitalCommon;
    /**
     * Read from the "from_event_genre" intent extra; when true, backbutton finishes at once and
     * skips the interstitial.
     */
    private boolean isCalledFromEventGenreScreen = false;
    private PurchasePlanCarouselPicker purchasePlanCarouselPicker;
    private TextView pageGuide1;
    private TextView pageGuide2;
    /**
     * Page the carousel jumps to each time it is rebuilt; nothing in this class reassigns it, so
     * every rebuild opens on the first page.
     */
    private int currentSelectedPageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The carousel is not built here: it waits for onBillingInitialized, so the picker stays
        // empty until billing reports that it is ready.
        bp = new BillingProcessor(this, PUBLIC_KEY, this);
        bp.initialize();

        setContentView(R.layout.purchase_plan_all_activity);
        setResizeText(R.id.upgrad_title, 70.0F);
        setResizeText(R.id.billing_detail_textview, 42.0F);
        purchasePlanCarouselPicker = findViewById(R.id.ppcp);
        isCalledFromEventGenreScreen = intent.getBooleanExtra("from_event_genre", false);
        interstitalCommon = new InterstitalCommon(this, "YOUR_AD_UNIT_ID");

        // Both page-guide views get the same height margin and corner radius and differ only in
        // their background colour string; nothing later in this class changes them.
        setTextViewHeightMargin(R.id.page_guide_1, 38);
        setTextViewHeightMargin(R.id.page_guide_2, 38);
        pageGuide1 = findViewById(R.id.page_guide_1);
        pageGuide1.setBackground(getRadiusDrawableByNote5(19, "#ffffff"));
        pageGuide2 = findViewById(R.id.page_guide_2);
        pageGuide2.setBackground(getRadiusDrawableByNote5(19, "#40ffffff"));
    }

    /**
     * Opens SettingsContentsActivity with mode 6 and the "#initPage12" notice page; it takes a
     * View so it can serve as a click handler, and nothing in this class calls it.
     */
    public void showBillingDetail(View v) {
        Intent intent = new Intent(this, SettingsContentsActivity.class);
        intent.putExtra("mode", 6);
        intent.putExtra("notice_page", "#initPage12");
        startActivity(intent);
    }

    /**
     * Rebuilds the carousel from scratch: it clears the old views, reads the "function_pro"
     * listing price and wraps it in a single PurchasePlanInfo page. The label passed in becomes
     * the button text, and an empty string hides the button (see instantiateItem). If anything
     * throws, such as reading the listing, a toast appears and the activity finishes.
     */
    private void setIAPPurchasePlanPicker(String purchasePannelButtonStr) {
        purchasePlanCarouselPicker.removeAllViews();
        String proEdition = getString(R.string.pro_edition);
        try {
            // The same text is passed as both original and promotional price, so the
            // strike-through branch in instantiateItem is not taken for this page.
            String proPrice = bp.getPurchaseListingDetails("function_pro").priceText;
            String[] exportSongInfo = new String[]{
                    getString(R.string.unlimited_save_all_genres),
                    getString(R.string.export_full_midi),
                    getString(R.string.unlimited_song),
                    getString(R.string.remove_ads),
                    getString(R.string.remove_watermark),
                    getString(R.string.duplicate_songs),
                    getString(R.string.export_midi_1)
            };
            // Optional second line for each row, matched to exportSongInfo by index; a null entry
            // leaves that row with a single line.
            String[] exportSongInfo2 = new String[]{
                    null,
                    getString(R.string.export_midi_unlimited),
                    null,
                    null,
                    null,
                    null,
                    null,
                    getString(R.string.export_midi_unlimited),
            };
            // Highlight flag for each row by index: only the first two rows are highlighted, and
            // the flag applies to both lines of a row.
            boolean[] exportHighlights = new boolean[]{
                    true,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false
            };
            List<PurchasePlanInfo> purchasePlanInfoList = new ArrayList<PurchasePlanInfo>();
            // purchaseIndex 2 is the value the button's click listener checks before it buys or
            // restores.
            purchasePlanInfoList.add(
                    new PurchasePlanInfo(
                            R.color.purchase_pro,
                            proEdition,
                            proPrice,
                            proPrice,
                            purchasePannelButtonStr,
                            exportSongInfo,
                            exportSongInfo2,
                            exportHighlights,
                            2));

            PurchasePlanCarouselViewAdapter purchasePlanCarouselViewAdapter = new PurchasePlanCarouselViewAdapter(purchasePlanInfoList);
            purchasePlanCarouselPicker.setAdapter(purchasePlanCarouselViewAdapter);
            // Called after setAdapter, so the index refers to the pages of the new adapter.
            purchasePlanCarouselPicker.setCurrentItem(currentSelectedPageIndex);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to load price information", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bp != null && bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the purchase flow for "function_pro"; the outcome arrives in onProductPurchased or
     * onBillingError.
     */
    private void purchaseCall() {
        bp.purchase(this, "function_pro");
    }

    /**
     * Creates a new dialog on every call and overwrites the field, so applyPro and onBillingError
     * dismiss only the most recent one.
     */
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * productId is not checked, so any completed purchase reported here leads to applyPro.
     */
    public void onProductPurchased(String productId, TransactionDetails details) {
        applyPro(details);
    }

    /**
     * Grants the upgrade locally. It replaces the BuyItemManager map with a single
     * "function_expert" entry of value 3, sets the ad and watermark removal flags, and rebuilds
     * the carousel with an empty label so the button turns invisible. It then shows a dialog whose
     * OK button also finishes the activity, saves the order id and closes the progress dialog.
     */
    private void applyPro(TransactionDetails transactionDetails) {
        BuyItem buyItem = new BuyItem();
        buyItem.setProductId("function_expert");
        buyItem.setValue(3);
        Map<String, BuyItem> buyItemMap = new HashMap<>();
        buyItemMap.put("function_expert", buyItem);
        BuyItemManager.setBuyItemMap(buyItemMap);
        Utils.adRemoveValue(this, true);
        Utils.watermarkRemoveValue(this, true);
        setIAPPurchasePlanPicker("");

        Dialog waitDownloadDialog = Utils.getPlanPopupDialogWithOk(this, getString(R.string.congratulations_pro), getString(R.string.congratulations_pro_desc));
        LinearLayout okButton = waitDownloadDialog.findViewById(R.id.ok);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waitDownloadDialog.dismiss();
                PurchasePlanActivity.this.finish();
            }
        };
        okButton.setOnClickListener(onClickListener);
        waitDownloadDialog.show();

        // transactionDetails and its purchaseInfo.purchaseData must be non-null; otherwise this
        // line throws before the progress dialog below is dismissed.
        savePurchaseData(transactionDetails.purchaseInfo.purchaseData.orderId);
        if(progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Writes the order id as the whole content of files/spi/orderId and overwrites any earlier
     * file. The spi directory is created first because FileOutputStream does not create missing
     * parent directories. Write errors are only printed.
     */
    private void savePurchaseData(String orderId) {
        String spiRootPath = getFilesDir().getPath() + "/spi/";
        File spiRootDirectory = new File(spiRootPath);
        if(!spiRootDirectory.exists()) spiRootDirectory.mkdir();
        String orderIdPath = getFilesDir().getPath() + "/spi/orderId";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(orderIdPath));
            fos.write(orderId.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty: restoring happens only when restorePro is called from the card's button.
     */
    public void onPurchaseHistoryRestored() {
    }

    /**
     * Only closes the progress dialog; neither errorCode nor error is shown to the user.
     */
    public void onBillingError(int errorCode, Throwable error) {
        if(progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Called from the button when "function_pro" is already owned. It fetches the stored
     * transaction details and reapplies the upgrade through applyPro, which also dismisses the
     * progress dialog the caller opened.
     */
    private boolean restorePro() {
        if(bp.isPurchased("function_pro")) {
            TransactionDetails transactionDetails = bp.getPurchaseTransactionDetails("function_pro");
            applyPro(transactionDetails);
        }
        return false;
    }

    /**
     * Chooses the button label once billing is ready: the restore text if "function_pro" is owned,
     * otherwise the upgrade text. The click listener makes the same isPurchased check to decide
     * between restore and purchase.
     */
    public void onBillingInitialized() {
        String purchasePannelButtonStr = getString(R.string.upgrade_now);
        if(bp != null && bp.isPurchased("function_pro"))
            purchasePannelButtonStr = getString(R.string.restore);
        setIAPPurchasePlanPicker(purchasePannelButtonStr);
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection before the activity is torn down.
        if (bp != null) bp.release();
        super.onDestroy();
    }

    /**
     * The back key and the on-screen back button share one path.
     */
    public void onBackPressed() {
        backbutton(null);
    }

    @Override
    public void backbutton(View v) {
        // Result code 1234 with an empty intent is set first, so it is in place whichever branch
        // below ends the activity.
        Intent i = new Intent();
        setResult(1234, i);
        if(isCalledFromEventGenreScreen) finish();
        else {
            // When the screen was not opened from the event-genre screen, the interstitial is
            // shown instead, and finish is called here only if interstitalCommon is null.
            if(interstitalCommon != null) interstitalCommon.showAd();
            else finish();
        }
    }

    /**
     * Data for one carousel page. info, info2 and highlights are parallel arrays that
     * instantiateItem reads by the same index.
     */
    public static class PurchasePlanInfo {
        private int colorResources;
        private String title;
        private String originPrice;
        private String promoPrice;
        private String getButtonStr;
        private String[] info;
        private String[] info2;
        private boolean[] highlights;
        int purchaseIndex;
        private PurchasePlanInfo(int colorResources, String title, String originPrice, String promoPrice, String getButtonStr, String[] info, String[] info2, boolean[] highlights, int purchaseIndex) {
            this.colorResources = colorResources;
            this.title = title;
            this.originPrice = originPrice;
            this.promoPrice = promoPrice;
            this.getButtonStr = getButtonStr;
            this.info = info;
            this.info2 = info2;
            this.highlights = highlights;
            this.purchaseIndex = purchaseIndex;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        private String getPromoPrice() {
            return promoPrice;
        }

        private String getGetButtonStr() {
            return getButtonStr;
        }

        /**
         * Resolves the stored resource id to a colour value. getPurchaseInfoView needs the raw id
         * for ContextCompat.getColor, so it reads colorResources directly.
         */
        private int getColorResources(Resources res) {
            return res.getColor(colorResources);
        }

        public String[] getInfo() {
            return info;
        }

        private String[] getInfo2() {
            return info2;
        }

        private boolean[] getHighlights() {
            return highlights;
        }

        public void setInfo(String[] info) {
            this.info = info;
        }

        private String getOriginPrice() {
            return originPrice;
        }
    }

    /**
     * Builds each page on demand in instantiateItem and adds it to the container. The page View
     * itself is the key object, which isViewFromObject and destroyItem rely on.
     */
    class PurchasePlanCarouselViewAdapter extends PagerAdapter {
        private List<PurchasePlanInfo> purchasePlanInfoList;
        public PurchasePlanCarouselViewAdapter(List<PurchasePlanInfo> purchasePlanInfoList) {
            this.purchasePlanInfoList = purchasePlanInfoList;
        }
        @Override
        public int getCount() {
            return purchasePlanInfoList.size();
        }
        /**
         * Inflates one feature row: it sizes the row, tints the check image with the plan colour,
         * sets the main text and, only when info2 is non-null, shows the second text. lastIndex
         * hides the bottom spacer, so only the final row loses its gap.
         */
        private View getPurchaseInfoView(LayoutInflater inflater, int colorResources, String info, String info2, boolean highlight, boolean lastIndex) {
            View v = inflater.inflate(R.layout.purchase_info_item, null);
            setTextViewWidthMargin(v, R.id.check_right_margin, 40);
            setResizeText(v, R.id.purchase_info_text, 45.0F);
            setTextViewHeightMargin(v, R.id.purchase_info_text_bottom_argin, 50);
            TextView bottomMargin = v.findViewById(R.id.purchase_info_text_bottom_argin);
            if(lastIndex) bottomMargin.setVisibility(View.GONE);
            ImageView binaryView = v.findViewById(R.id.check_img);
            // MULTIPLY blends the plan colour with the image's own pixels instead of replacing
            // them with a flat colour.
            binaryView.setColorFilter(ContextCompat.getColor(PurchasePlanActivity.this, colorResources), PorterDuff.Mode.MULTIPLY);
            HighlightTextView infoView = v.findViewById(R.id.purchase_info_text);
            infoView.setText(info);
            if(highlight) infoView.setHighlight();
            if(info2 != null) {
                setResizeText(v,R.id.purchase_info_text2, 45.0F);
                HighlightTextView infoView2 = v.findViewById(R.id.purchase_info_text2);
                infoView2.setText(info2);
                infoView2.setVisibility(View.VISIBLE);
                if(highlight) infoView2.setHighlight();
            }
            return v;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PurchasePlanInfo purchasePlanInfo = purchasePlanInfoList.get(position);
            View layout = LayoutInflater.from(container.getContext()).inflate(R.layout.purchase_plan_carousel_item, null);
            ConstraintLayout planPannel = layout.findViewById(R.id.plan_pannel);
            planPannel.setBackground(getRadiusDrawableByNote5(70, "#ffffff"));

            setResizeText(layout, R.id.title, 70.0F);
            setResizeText(layout, R.id.price, 58.0F);
            setResizeText(layout, R.id.price_desc, 45.0F);
            setResizeText(layout, R.id.purchase_button, 58.0F);
            setTextViewHeightMargin(layout, R.id.info_top_margin, 124);
            setTextViewHeightMargin(layout, R.id.purchase_button, 150);
            View headerView = layout.findViewById(R.id.header_color);
            float cornerRadius = getPxSizeByWidth(70.0F);
            // The eight corner values set the first four to the width-scaled radius of 70 and the
            // last four to 0, so only part of the header's corners are rounded.
            headerView.setBackground(getRadiusDrawableByNote5(purchasePlanInfo.getColorResources(getResources()), new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0}));

            View horiDividerView = layout.findViewById(R.id.purchase_button_hori_divider);
            int horiDividerHeight = (int)getPxSizeByHeight(4.0F);
            // Scaling 4 by screen height can round down to 0 on small screens; the clamp keeps the
            // divider at least 1 px tall.
            if(horiDividerHeight < 1) horiDividerHeight = 1;
            horiDividerView.getLayoutParams().height = horiDividerHeight;

            LinearLayout pannel = layout.findViewById(R.id.purchase_item_info_pannel);
            setTextViewHeightMargin(layout, R.id.header_bottom_margin, 70);
            String[] info = purchasePlanInfo.getInfo();
            String[] info2 = purchasePlanInfo.getInfo2();
            boolean[] highlights = purchasePlanInfo.getHighlights();
            // Row i reads info[i], info2[i] and highlights[i], so both of the other arrays need at
            // least as many entries as info. With 7 rows, only i == 6 passes lastIndex true.
            for(int i = 0; i < info.length; ++i) {
                String infoStr = info[i];
                String infoStr2 = info2[i];
                boolean highlight = highlights[i];
                pannel.addView(getPurchaseInfoView(LayoutInflater.from(container.getContext()), purchasePlanInfo.colorResources, infoStr, infoStr2, highlight, (info.length-1) == i));
            }
            TextView purchaseButton = layout.findViewById(R.id.purchase_button);
            // INVISIBLE keeps the button's layout space, so the card does not shift when applyPro
            // rebuilds it with an empty label.
            if("".equals(purchasePlanInfo.getGetButtonStr())) purchaseButton.setVisibility(View.INVISIBLE);
            else purchaseButton.setText(purchasePlanInfo.getGetButtonStr());
            purchaseButton.setBackground(getRadiusDrawableByNote5(75, purchasePlanInfo.getColorResources(getResources())));

            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only purchaseIndex 2 triggers billing. Both branches show the progress
                    // dialog first, and only a new purchase logs the "upgrade_buy" event.
                    if(purchasePlanInfo.purchaseIndex == 2) {
                        if (bp.isPurchased("function_pro")) {
                            showProgressDialog();
                            restorePro();
                        } else {
                            showProgressDialog();
                            Utils.firebaseLogNewEvent("upgrade_buy");
                            purchaseCall();
                        }
                    }
                }
            });
            TextView planTitle = layout.findViewById(R.id.title);
            TextView registrationFee = layout.findViewById(R.id.price);
            // Resizes the price text to 76, replacing the 58 set near the top of this method.
            setResizeText(layout, R.id.price, 76.0F);
            planTitle.setText(purchasePlanInfo.getTitle());
            String originPrice = purchasePlanInfo.getOriginPrice();
            String promoPrice = purchasePlanInfo.getPromoPrice();
            registrationFee.setText(originPrice);
            if(!originPrice.equals(promoPrice)) {
                // Strike through the original price and show the promotional one next to it
                registrationFee.setPaintFlags(registrationFee.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                setResizeText(layout, R.id.discount_price, 76.0F);
                TextView discountPrice = layout.findViewById(R.id.discount_price);
                discountPrice.setText("\u2192" + promoPrice);
                TextView priceDesc = layout.findViewById(R.id.price_desc);
                priceDesc.setText(getString(R.string.pre_month_str));
            }
            // The page must add itself to the container and be returned, because isViewFromObject
            // matches the returned object by identity.
            container.addView(layout);
            return layout;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
