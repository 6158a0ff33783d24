/*
 * Defines the shop-creation wizard as six pages in a fixed order: shop name, address, state,
 * phone, email and an optional referrer number. The state choices come from the hosting
 * NewShopActivity. NewShopActivity.placeOrder reads the answers by position, so reordering these
 * pages shifts which value goes to which request field.
 */
package com.norvivia.smartmall.ShopManager;

import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.NumberPage;
import com.tech.freak.wizardpager.model.PageList;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;
import com.tech.freak.wizardpager.model.TextPage;

public class AirtimeWizardModel extends AbstractWizardModel {
    public AirtimeWizardModel(NewShopActivity context) {
        super(context);

    }

    @Override
    protected PageList onNewRootPageList() {
        // The cast means the model can only be built with a NewShopActivity as its parent, which
        // the constructor's parameter type also requires.
        NewShopActivity shopActivity=(NewShopActivity)parentActivity;
        NumberPage PHONEPAGENUMBER=new NumberPage(this,"Contact Phone Number");
        PHONEPAGENUMBER.setRequired(true);

        TextPage NAMEOFSHOP=new TextPage(this,"Name of Shop");
        NAMEOFSHOP.setRequired(true);

        TextPage ADDRESSOFSHOP=new TextPage(this,"Address of Shop");
        ADDRESSOFSHOP.setRequired(true);

        TextPage EMAILADDRESS=new TextPage(this,"E-Mail Address");
        EMAILADDRESS.setRequired(true);

        NumberPage REFERRERID=new NumberPage(this,"Referrer Id (Optional)");
        REFERRERID.setRequired(false);

        // Filled from getStates(false), the same list placeOrder searches to turn the chosen name
        // back into a number.
        SingleFixedChoicePage STATE=new SingleFixedChoicePage(this,"State");
        STATE.setChoices(shopActivity.getStates(false));
        STATE.setRequired(true);

        return new PageList( NAMEOFSHOP,ADDRESSOFSHOP,STATE,PHONEPAGENUMBER,EMAILADDRESS,REFERRERID);
    }
}
