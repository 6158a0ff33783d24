/*
 * Checks how a shop turns its expiration time into whole days left, a warning and an expired
 * state, using expirations set a number of hours from now. A Shop with no expiration and one that
 * expired earlier are held to the same answers. The last test builds a shop from a login reply and
 * reads its set-up state from the user count.
 */
package com.norvivia.smartmall.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.ShopManager.Shop;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The shop's subscription days, warning and expiry, and how it is read from the login reply. */
public class ShopRulesTest extends AppTest {

    private static Shop expiringIn(long hours) {
        Shop shop = new Shop();
        // The expiration is written in the same pattern as the server's dates, offset from now by
        // whole hours.
        shop.setExpiration(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + hours * 3600000L)));
        return shop;
    }

    @Test
    public void aFewDaysLeftWarnsButHasNotExpired() {
        Shop shop = expiringIn(36);
        // 36 hours counts as 1 whole day, so partial days are dropped.
        assertEquals(1, shop.getSubscriptionDaysRemaining());
        assertEquals("1 day", shop.getSubscriptionDaysLeft());
        assertTrue(shop.shouldBeWarned());
        assertFalse(shop.hasExpired());
        assertEquals("Subscription to this shop expires in 1 day. Tap here to re-subscribe", shop.getSubscriptionMessage());
        // 241 hours (ten days and one hour) gives no warning, while 36 hours does.
        assertFalse(expiringIn(24 * 10 + 1).shouldBeWarned());
    }

    @Test
    public void lessThanADayPastOrUnreadableCountsAsExpired() {
        // 20 hours ahead, 36 hours past and no expiration at all each give 0 days and count as
        // expired.
        for (Shop shop : new Shop[]{expiringIn(20), expiringIn(-36), new Shop()}) {
            assertEquals(0, shop.getSubscriptionDaysRemaining());
            assertEquals("0 days", shop.getSubscriptionDaysLeft());
            assertTrue(shop.hasExpired());
            assertTrue(shop.shouldBeWarned());
            assertEquals("Your shop has no active subscription. Tap here to subscribe", shop.getSubscriptionMessage());
        }
    }

    @Test
    public void loginReplyGivesTheShopAndItsSetUpState() {
        String shopJson = "{\"name\":\"Ada Stores\",\"address\":\"1 Marina\",\"state\":\"25\",\"phone\":\"08011111111\","
                + "\"email\":\"ada@example.com\",\"id\":\"7\",\"expiration\":\"\",\"last_sub\":\"\","
                + "\"usercount\":\"%s\",\"allowdashboardtoall\":\"true\"}";
        // The shop is element 1 of the login reply; element 0 is left empty because only the shop
        // is read.
        Shop shop = new Shop().fromLoginString("[{}," + String.format(shopJson, "2") + "]");
        assertEquals("7", shop.getId());
        assertEquals("Ada Stores", shop.getName());
        assertTrue(shop.isAllowDashBoardToAll());
        assertFalse(shop.hasNotBeenSetUp());
        // A user count of "0", or a reply that is not JSON, both mean the shop has not been set
        // up.
        assertTrue(new Shop().fromLoginString("[{}," + String.format(shopJson, "0") + "]").hasNotBeenSetUp());
        assertTrue(new Shop().fromLoginString("not json").hasNotBeenSetUp());
    }
}
