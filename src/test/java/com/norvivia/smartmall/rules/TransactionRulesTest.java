/*
 * Checks a sale's cart arithmetic, invoice text and history-row parsing directly on `Transaction`
 * objects, with no screens involved. A helper builds priced products with fixed ids. The cart test
 * relies on those ids to merge, remove and discount lines. The invoice test compares the whole
 * invoice string. The history test feeds server JSON to `fromJSONObject` and reads back the kept
 * fields.
 */
package com.norvivia.smartmall.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.TransactionManager.Transaction;

import org.json.JSONObject;
import org.junit.Test;

/** A sale's cart arithmetic, its invoice text, and how the server's history rows are read. */
public class TransactionRulesTest extends AppTest {

    /**
     * Gives every product the quantity text "1" and an explicit id, because the cart matches lines
     * by id.
     */
    private static Product product(String id, String name, String price) {
        Product p = new Product(name, price, "1");
        p.setId(id);
        return p;
    }

    @Test
    public void cartMergesAddsRemovesAndDiscounts() {
        Transaction sale = new Transaction();
        Product rice = product("1", "Rice", "500");
        sale.addOneProduct(rice);
        // A separate Rice object with the same id "1" joins the first Rice line, so the cart holds
        // 2 lines and Rice's count is 2.
        sale.addOneProduct(product("1", "Rice", "500"));
        sale.addOneProduct(product("2", "Beans", "1000"));
        assertEquals(2, sale.getTotalProducts());
        assertEquals(2, sale.findProduct(rice).getCount());
        assertEquals(2000, sale.getTotal(), 0.001);
        // 10 percent off 2000 gives 1800.
        assertEquals(1800, sale.getTotal(10), 0.001);

        sale.removeOneProduct(rice);
        sale.removeOneProduct(product("2", "Beans", "1000"));
        sale.removeOneProduct(product("9", "Salt", "50"));
        assertEquals(1, sale.getTotalProducts());
        // Only one Rice (500) is left, and 450 is 500 less 10 percent, so the discount from
        // getTotal(10) still applies. Removing unlisted Salt changed nothing.
        assertEquals(450, sale.getTotal(), 0.001);

        sale.setTotal("123");
        sale.addOneProduct(product("2", "Beans", "1000"));
        // After setTotal, adding Beans leaves the total at 123.
        assertEquals(123, sale.getTotal(), 0.001);
    }

    @Test
    public void invoiceListsEachLineAndTheTotalWithHashForNaira() {
        Transaction sale = new Transaction();
        sale.addOneProduct(product("1", "Rice", "1500"));
        sale.addOneProduct(product("1", "Rice", "1500"));
        sale.addOneProduct(product("2", "Beans", "200"));
        // Each line is "name (count): #amount" with comma grouping, so 2 × 1500 shows as #3,000,
        // and 3000 + 200 gives the #3,200 total.
        assertEquals("Rice (2): #3,000\nBeans (1): #200\nTotal:#3,200\n\nThanks for your patronage\n\n\n\n",
                sale.getInvoice());
    }

    @Test
    public void historyRowsKeepTheServerTotalAndDefaultToCash() throws Exception {
        // The row's total, 900, differs from its products' 500, and its type is empty.
        JSONObject row = new JSONObject("{\"id\":\"5\",\"date\":\"2026-01-02 10:00:00\",\"type\":\"\",\"lastname\":\"Obi\","
                + "\"firstname\":\"Ada\",\"total\":\"900\",\"amount\":\"0\",\"title\":\"\",\"products\":["
                + "{\"id\":\"1\",\"name\":\"Rice\",\"price\":\"500\",\"count\":\"1\"}]}");
        Transaction t = new Transaction().fromJSONObject(row);
        assertEquals("5", t.getId());
        // The seller is built as last name, a space, then first name.
        assertEquals("Obi Ada", t.getSeller());
        assertEquals(Transaction.CASH, t.getType());
        // The server's 900 is kept rather than the products' 500.
        assertEquals(900, t.getTotal(), 0.001);
        assertEquals(1, t.getTotalProducts());

        row.put("type", Transaction.CREDIT).put("creditor", "Musa").put("totalrepayment", "300").remove("title");
        Transaction credit = new Transaction().fromJSONObject(row);
        assertTrue(credit.isCredit());
        assertEquals("Musa", credit.getCustomer());
        assertEquals("300", credit.getTotalRepayment());
        // With "title" removed, the same products array yields no lines.
        assertEquals(0, credit.getTotalProducts());
    }
}
