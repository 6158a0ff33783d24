/*
 * Shows the bank-transfer instructions and the price of the chosen subscription package, and
 * offers two ways to pay for it. In the manual path the user picks a screenshot of the transfer,
 * and onPickedSuccessfully sends it with a prepared text to the business WhatsApp line. In the
 * card path the button first asks the server for a transaction reference. It then opens
 * showPaymentDialog, which calls makePaymentFromCard; that method validates the entries, charges
 * the card through Paystack and, on success, reports the reference to the server in
 * postTransaction. The card fields hold the last entries so each reopened dialog is refilled.
 */
package com.norvivia.smartmall.ShopManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.paystack.android.Paystack;
import co.paystack.android.PaystackSdk;
import co.paystack.android.Transaction;
import co.paystack.android.model.Card;
import co.paystack.android.model.Charge;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.OnActionCompleteListener;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;

import java.io.File;
import java.util.ArrayList;

import net.yazeed44.imagepicker.model.ImageEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionPaymentActivity extends ManagedActivity {
    /**
     * Package id from the "selection" extra; it is sent as "packages" once the charge succeeds.
     */
    String currentPackage = "";
    /**
     * Price as the raw "total" extra string; it is formatted for display and converted to an int
     * only when the dialog submits.
     */
    String amount = "";
    /**
     * The last values typed into the payment dialog, stored so that showPaymentDialog can refill
     * them when validation fails and the dialog reopens.
     */
    String cardNumber = "";
    String cvv = "";
    String expiryYear = "";
    String expiryMonth = "";
    /**
     * Starts as the shop's email and is then replaced by whatever the user types in the dialog.
     */
    String email = "";
    /**
     * Set from the server's reply in the payment button's callback, before the dialog opens; the
     * charge and postTransaction both use it.
     */
    String transactionReference;

    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_payment);
        final TextView shopId = findViewById(R.id.shopid);
        final TextView t_amount = findViewById(R.id.amount);
        amount =getIntent().getStringExtra("total");
        t_amount.setText(Global.formatCurrency(amount));
        shopId.setText(getCurrentShop().getId());
        // One dialog is reused for the card charge; it is shown just before chargeCard and closed
        // in both callbacks.
        pd = new ProgressDialog(this);
        currentPackage =getIntent().getStringExtra("selection");
        Button makepayment = findViewById(R.id.recharge);
        email =getCurrentShop().getEmail();
        final TextView s1 = findViewById(R.id.step1);
        final TextView s2 = findViewById(R.id.step2);
        final TextView s3 = findViewById(R.id.step3);
        s1.setText("Step 1: Make the payment of "+Global.formatCurrency(amount)+" as selected to the account below \n\n"+getAccount());
        s2.setText("Step 2: Take a picture or screenshot of the teller or transfer alert");
        s3.setText("Step 3: Click the button below to attach the screenshot and send a WhatsApp message to our customer care");
        findViewById(R.id.message).setOnClickListener(v->{
              showAlert("Select the screenshot of the teller or transfer alert on the next screen", new OnAlertButtonClickListener() {
                  @Override
                  public void onSelect() {
                      openMyCamera(false, (path, bitmap, imageEntry) -> {

                      });
                  }

                  @Override
                  public void onCancel() {

                  }
              },"OK");
        });
        // The reference is fetched each time the button is tapped, so every payment attempt gets a
        // fresh one before any card data is entered.
        makepayment.setOnClickListener(v->generatedTransactionReferenceCode(o->{
            transactionReference = (String) o;
            showPaymentDialog();
        }));
    }

    /**
     * Joins the "account" field of each object in the "account" JSON array extra, one per line. If
     * the extra is absent or malformed, it returns the lines built up to that point, which can be
     * an empty string.
     */
    private String getAccount(){
        String a = "";
        try {
            JSONArray json=new JSONArray(getIntent().getStringExtra("account"));
            for(int t=0; t<json.length();t++){
                JSONObject b = json.getJSONObject(t);
                a+=b.getString("account")+"\n";
            }
        } catch (Exception e) {
            return a;
        }
        return a;
    }

    @Override
    public void onPickedSuccessfully(final ArrayList<ImageEntry> images){
        if (images.size() == 1) {
            showAlert("Send the auto-generated message to the WhatsApp account that will show on the next screen", new OnAlertButtonClickListener() {
                @Override
                public void onSelect() {
                  final File f = new File(images.get(0).path);
                  // The message includes the formatted amount and the shop id, so the payment can
                  // be matched to the shop.
                  sendWhatsAppImageMessage(f, "I just made a payment of "+Global.formatCurrency(amount)+" for my shop. The ID of my shop is "+getCurrentShop().getId());
                }

                @Override
                public void onCancel() {

                }
            }, "OK");

        }
    }


    public void sendWhatsAppImageMessage(File file, String text)
    {
        // Create the new Intent using the 'Send' action. The image goes as a content uri, which
        // the read grant below lets WhatsApp open.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        try {

            // Limiting the intent to the WhatsApp package skips the chooser; if the app is absent,
            // startActivity throws the exception caught below.
            share.setPackage("com.whatsapp");
            // Builds the chat id from the business number with separators removed, followed by the
            // WhatsApp user domain.
            share.putExtra("jid", PhoneNumberUtils.stripSeparators(Global.businessLine)+"@s.whatsapp.net");
        } catch (Exception e) {
            toast("WhatsApp is not Installed");
        }
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("image/jpeg");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            startActivity(share);
        }
        catch (ActivityNotFoundException ex)
        {
            toast("Whatsapp is not installed.");
        }
}


    /**
     * The parameters are ordered year before month, and the dialog's call passes them in that
     * order. Each check that fails shows a toast and reopens the dialog.
     */
    private void makePaymentFromCard(final String cardNUmber, String cvc, String expiryYear, String expiryMonth, String email, int  amount
            ) {
        // The entries are stored before any check so that the reopened dialog shows what the user
        // typed.
        this.cardNumber = cardNUmber;
        this.cvv = cvc;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
       this.email = email;
        // These length checks run before Integer.parseInt on the month and year, and before the
        // Paystack card checks.
        if (cardNUmber.length() < 10) {
            toast("Card Numbers seems invalid");
            showPaymentDialog();
            return ;
        }
        if (cvc.length() < 3) {
            toast("CVC number should be 3 digits");
            showPaymentDialog();
            return ;
        }
        if (expiryMonth.length() < 2) {
            toast("Expiry month is invalid");
            showPaymentDialog();
            return ;
        }
        if (expiryYear.length() < 4) {
            toast("Expiry year is invalid");
            showPaymentDialog();
            return ;
        }
        final int EXPIRY_MONTH = Integer.parseInt(expiryMonth);
        final int EXPIRY_YEAR = Integer.parseInt(expiryYear);
        // Month and year are passed as ints, so an entry such as "07" becomes 7.
        Card card = new Card.Builder(cardNUmber, EXPIRY_MONTH, EXPIRY_YEAR, cvc).build();
        if (!card.isValid()) {
            toast("The card is not valid");
            showPaymentDialog();
            return ;
        }
        if (!card.validCVC()) {
            toast("The CVC is not valid");
            showPaymentDialog();
            return ;
        }
        if (!card.validExpiryDate()) {
            toast("The expiration date is not valid");
            showPaymentDialog();
            return ;
        }

        if (!card.validNumber()) {
            toast("The card number is not valid");
            showPaymentDialog();
            return ;
        }
        Charge charge = new Charge();
        charge.setCard(card);
        // Paystack expects the amount in the currency's smallest unit: a total of 5000 is sent as
        // 500000.
        charge.setAmount(amount * 100);
        if (!Global.isValidEmailAddress(email)) {
            toast("Email is invalid");
            showPaymentDialog();
            return ;
        }
        charge.setEmail(email);
        Log.d("xxxxx", transactionReference);
        // The charge carries the reference from the server, which lets the server match it when
        // postTransaction reports the same value.
        charge.setReference(transactionReference);
        try {
            // Custom fields travel with the charge as metadata. A JSONException here is only
            // logged, and the charge goes ahead without the field.
            charge.putCustomField("Charged From", "Android Device - "+getCurrentShop().getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pd.setMessage("Processing payment");
        pd.show();
        PaystackSdk.chargeCard(this, charge, new Paystack.TransactionCallback() {
            @Override
            public void onSuccess(Transaction transaction) {
                pd.dismiss();
                // The reference is saved under "pendingtransaction" before the server call, so the
                // record exists even if postTransaction cannot connect.
                global.saverec("pendingtransaction", transactionReference);
                postTransaction(amount, transactionReference,currentPackage);
            }

            @Override
            public void beforeValidate(Transaction transaction) {

            }

            @Override
            public void onError(Throwable error, Transaction transaction) {
                pd.hide();
                if (transaction.getReference() != null) {
                    showalert(error.getMessage());
                } else {
                    showalert(error.getMessage());
                }
            }

        });
    }

    /**
     * Tells the server that the payment succeeded, sending the shop, user, reference, package, the
     * "duration" extra and the amount in main units. Only a reply equal to "OK", ignoring case,
     * counts as success. Any other reply is shown as an alert.
     */
    void postTransaction(final int amount, final String reference, final String packages){
        InternetReader internetReader = new InternetReader(this);
        internetReader.setUrl("smartmall.php?subscribeshop=true");
        internetReader.addParams("shopid", getCurrentShop().getId());
        internetReader.addParams("userid", getCurrentUser().getId());
        internetReader.addParams("reference", reference);
        internetReader.addParams("packages", packages);
        internetReader.addParams("duration", getIntent().getStringExtra("duration"));
        internetReader.addParams("amount", String.valueOf(amount));
        internetReader.setShowProgress(true);
        internetReader.setProgressMessage("Activating your shop");
        internetReader.setOnInternetCompleteListener(o -> {
            if(o.equalsIgnoreCase("OK")){
                showAlert("Your shop subscription has been successfully extended", new OnAlertButtonClickListener() {
                    @Override
                    public void onSelect() {
                        setResult(Activity.RESULT_OK);
                        // RESULT_OK lets the launching screen know that the subscription was
                        // extended before this screen closes.
                        finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                },"OK");
            }else{
                showAlert(o);
            }
        });
        internetReader.setOnErrorListener(o -> showAlert("Could not connect.", new OnAlertButtonClickListener() {
            @Override
            public void onSelect() {
                // Retry rebuilds a new reader with the same arguments, so a payment that already
                // succeeded can be reported again until it gets through.
                postTransaction(amount,reference,packages);
            }

            @Override
            public void onCancel() {

            }
        },"Retry"));
        internetReader.start();
    }


    /**
     * Passes the server's raw response body to the listener; the payment button casts it to String
     * and uses it as the reference without checking it.
     */
    void generatedTransactionReferenceCode(OnActionCompleteListener complete){
        InternetReader internetReader = new InternetReader(this);
        internetReader.setUrl("smartmall.php?getrefcode=true");
        internetReader.addParams("shopid", getCurrentShop().getId());
        internetReader.addParams("userid", getCurrentUser().getId());
        internetReader.setShowProgress(true);
        internetReader.setProgressMessage("Setting up transaction");
        internetReader.setOnInternetCompleteListener(o -> complete.onComplete(o));
        internetReader.setOnErrorListener(o -> showAlert("Could not connect.", new OnAlertButtonClickListener() {
            @Override
            public void onSelect() {

            }

            @Override
            public void onCancel() {

            }
        },"Retry","Cancel"));
        internetReader.start();
    }

    AlertDialog textProviderDialog;
    /**
     * Builds a new dialog on each call, prefilled from the stored entries. Pay Now sends them to
     * makePaymentFromCard along with the amount converted to an int.
     */
    public void showPaymentDialog(){
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.payment_layout, null);

        final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                this);


        final TextView cardnumber = promptsView.findViewById(R.id.cardnumber);
        final TextView cvv = promptsView.findViewById(R.id.cvv);
        final TextView expmonth = promptsView.findViewById(R.id.expmonth);
        final TextView expyear = promptsView.findViewById(R.id.expyear);
        final TextView email = promptsView.findViewById(R.id.email);
        email.setText(this.email);
        expmonth.setText(this.expiryMonth);
        expyear.setText(this.expiryYear);
        cvv.setText(this.cvv);
        cardnumber.setText(this.cardNumber);
        alertDialogBuilder.setView(promptsView).setPositiveButton("Pay Now",
                (dialog, id) -> {
                    // The dialog's year field is passed before its month field to match the
                    // parameter order of makePaymentFromCard.
                    makePaymentFromCard(cardnumber.getText().toString(), cvv.getText().toString(),expyear.getText().toString(), expmonth.getText().toString(), email.getText().toString(), Global.getIntegerValue(amount));

                }).setNegativeButton("Cancel",
                (dialog, id) -> {

                });

        textProviderDialog = alertDialogBuilder.create();
        try{
            textProviderDialog.show();
            // The dialog cannot be dismissed by touching outside it or pressing back, so it closes
            // only through its two buttons.
            textProviderDialog.setCanceledOnTouchOutside(false);
            textProviderDialog.setCancelable(false);
        }catch(Exception ex){}
        openKeyboard();


    }
}
