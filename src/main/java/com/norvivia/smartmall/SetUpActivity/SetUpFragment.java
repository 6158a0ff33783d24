/*
 * Walks a new user through shop setup on a single cached fragment. setUpView greets the user and
 * shows the welcome text, then calls setUpFlow. setUpFlow, which refreshFragment also runs,
 * recolours the step labels, shows the tick icons and wires the clicks so each step opens only
 * after the one before it. Progress is read afresh on every check: step one from the saved
 * "step1done" record, step two from the product count in the local database, and step three
 * mirrors step two.
 */
package com.norvivia.smartmall.SetUpActivity;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedFragment;
import com.norvivia.smartmall.ProductManager.NewProductActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.ShopManager.NewShopActivity;
import com.norvivia.smartmall.ShopManager.UserManagerActivity;
import com.norvivia.smartmall.Utils.LoginListener;

import java.util.HashMap;

public class SetUpFragment extends ManagedFragment {
static SetUpFragment fragment;
TextView step1,step2,step3,lastStep;
ImageView done1,done2,done3,done4;
    @Override
    public void hideMenu(int group) {

    }

    /**
     * Returns the one fragment held in the static field, creating it on the first call; later
     * calls get the same instance with whatever views it last bound.
     */
    public static ManagedFragment getInstance(){
        if(fragment==null){
            fragment=new SetUpFragment();
        }
        return fragment;
    }
    @Override
    public void setUpView() {
        TextView welcomemsg=(TextView)root.findViewById(R.id.welcomemsg);
        TextView title=(TextView)root.findViewById(R.id.title);
        done1=(ImageView)root.findViewById(R.id.done1);
        done2=(ImageView)root.findViewById(R.id.done2);
        done3=(ImageView)root.findViewById(R.id.done3);
        done4=(ImageView)root.findViewById(R.id.done4);
        step1=(TextView)root.findViewById(R.id.step1);
        step2=(TextView)root.findViewById(R.id.step2);
        step3=(TextView)root.findViewById(R.id.step3);
        lastStep=(TextView)root.findViewById(R.id.step4);

        // Requires a current user to be set on the hosting activity before the view is built.
        title.setText("Hello "+managedActivity.getCurrentUser().getFirstname());

        welcomemsg.setText("Welcome to "+getString(R.string.app_name)+". We are super excited to have you here. \n\nWe designed "+getString(R.string.app_name)+" mobile app to help you manage your business efficiently. \n\n"+getString(R.string.app_name)+" turns your phone into a Point of Sales machine to enable you check out your customers and record the transactions" +
                "\n\nYour transactions would be saved permanently in the cloud and you can view them anytime, even years after it was done. \n\nYou no longer need to be worried about your Sales Boy/Girl stealing from you. " +
                "\n\n"+getString(R.string.app_name)+" would handle your accounting and give you reports at the end of each month so you know if you are making a profit. \n\nIt would also help you manage your customers efficiently. " +
                "\n\nPlease follow the steps below to set up the app.");


        setUpFlow();
    }

    @Override
    public void refreshFragment() {
        setUpFlow();
    }

    /**
     * Runs again whenever the fragment is refreshed, so colours, ticks and listeners follow the
     * latest saved progress. A label turns blue once the step before it is done; for example, step
     * two turns blue as soon as the step-one record reads true.
     */
    public void setUpFlow(){
        Log.d("ggggg","refreshing flow");

        step2.setTextColor(isStep1Done()?managedActivity.getRealColor(R.color.blue):managedActivity.getRealColor(R.color.gray));
        step3.setTextColor(isStep2Done()?managedActivity.getRealColor(R.color.blue):managedActivity.getRealColor(R.color.gray));
        lastStep.setTextColor(isStep3Done()?managedActivity.getRealColor(R.color.blue):managedActivity.getRealColor(R.color.gray));

        done1.setVisibility(isStep1Done()?View.VISIBLE:View.GONE);
        done2.setVisibility(isStep2Done()?View.VISIBLE:View.GONE);
        done3.setVisibility(isStep3Done()?View.VISIBLE:View.GONE);


        // Step one stays open until a shop exists; after that a click only shows an alert pointing
        // to step two.
        step1.setOnClickListener(v->{
            if(!isStep1Done())managedActivity.startActivity(NewShopActivity.class);
            else managedActivity.showAlert("You have already created a shop. Continue with the second step");

        });

        step2.setOnClickListener(v->{
            if(isStep1Done())managedActivity.startActivity(NewProductActivity.class);
        });
        step3.setOnClickListener(v->{
            if(isStep2Done()) {
                HashMap<String,String> params=new HashMap<>();
                params.put("new","true");
                // Passes "new" as "true" to the user manager screen; the result callback is empty,
                // so this screen updates only when refreshFragment is called.
                managedActivity.startActivity(UserManagerActivity.class, 24214, params, result -> {

                });
            }
        });

        lastStep.setOnClickListener(v->{
            if(isStep3Done()){
                // The final step logs in again, then reloads settings and refreshes the hosting
                // activity; a failed login does nothing here.
                managedActivity.Login(new LoginListener() {

                    @Override
                    public void onLoggedIn() {
                        managedActivity.loadUserSettings();
                        managedActivity.refreshActivity();
                    }

                    @Override
                    public void onFail(String error) {

                    }
                });
            }
        });

    }

    /**
     * Has no check of its own: it counts as done exactly when step two is done.
     */
    private boolean isStep3Done() {
        return isStep2Done();
    }

    /**
     * Each call reloads user settings and initialises the database before counting products, and
     * setUpFlow makes four such calls per refresh. The step counts as done only when step one is
     * done and there is at least one product.
     */
    private boolean isStep2Done() {
        managedActivity.loadUserSettings();
        managedActivity.initialiseDatabase();
        return isStep1Done()&& managedActivity.dBase.getAllProducts(false,0).size()>0;
    }

    /**
     * Reads the record that NewShopActivity saves as "true" after a shop is created; a missing
     * record falls back to the default given here.
     */
    private boolean isStep1Done() {
        return Global.toBoolean(managedActivity.global.readrec("step1done",""));
    }

    @Override
    public int getLayout() {
        return R.layout.setup_fragment;
    }
}
