/*
 * Tests the Payment screen's two tabs against the stubbed server. The basket is listed by
 * ListBasket, items are deleted through PayDelete, and it is paid through Pay_Order. The credit
 * tab shows ChargeList and tops up through Add_Charge. Each flow ends either in a VIEW intent to
 * the gateway address from the answer, or in a toast with no started screen. The drawer, the
 * dashboard menu and the dashboard credit box each open the screen, and each is told apart by its
 * gototab extra.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Payment: the basket (delete an item, pay at the gateway) and the account credit (history, add credit). */
public class PaymentTest extends AppTestBase {

    /**
     * A null gototab means no extra at all, which is how the drawer opens the basket.
     */
    private static void assertPayment(String gototab, Intent intent) {
        assertEquals(Payment.class.getName(), intent.getComponent().getClassName());
        assertEquals(gototab, intent.getStringExtra("gototab"));
    }

    private static String row(final ListView list, final int position) throws Exception {
        // Waits until the row exists, then returns its whole text.
        return text(awaitRow(list, position));
    }

    /** The address the screen opened for the bank gateway. */
    private static String gateway(final Payment payment) throws Exception {
        // The gateway starts only after the server answers, so the intent is awaited before it is
        // taken.
        idleUntil(() -> shadowOf(payment).peekNextStartedActivity() != null);
        Intent bank = nextStarted(payment);
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        return bank.getDataString();
    }

    @Test
    public void drawerOpensBasketAndPayGoesToGateway() throws Exception {
        MainActivity main = dashboard();
        Intent opened = fromDrawer(main, R.id.nav_pay_list);
        assertPayment(null, opened);
        Payment payment = launch(Payment.class, opened);
        // The basket request carries the account's password, and Pay_Order below carries its
        // username.
        assertEquals("123456", awaitRequest("/ApiPay/ListBasket").param("password"));
        // A basket row reads as the title, a newline, then the raw price with the currency word.
        assertEquals("بسته طلایی پایه دهم\n450000 تومان ", row((ListView) payment.findViewById(R.id.list_basket), 0));
        // ln_charge belongs to the credit tab and is hidden on the basket tab.
        assertEquals(View.GONE, payment.findViewById(R.id.ln_charge).getVisibility());

        payment.findViewById(R.id.btn_pay).performClick();
        assertEquals("sara_ahmadi", awaitRequest("/ApiPay/Pay_Order").param("username"));
        assertEquals(stub.baseUrl() + "/pay/order/501", gateway(payment));
    }

    @Test
    public void menuBasketDeletesTappedItem() throws Exception {
        MainActivity main = dashboard();
        shadowOf(main).clickMenuItem(R.id.btn_basket_pay);
        Payment payment = launch(Payment.class, nextStarted(main));
        ListView basket = payment.findViewById(R.id.list_basket);
        // Reading row 1 waits for the basket to load. Requests are cleared only after that, so the
        // ListBasket awaited at the end is the reload that follows the delete.
        row(basket, 1);
        stub.clearRequests();
        // Row 1 is the item the stub lists with pay_id 502. Tapping it asks for confirmation
        // before deleting.
        basket.performItemClick(basket.getAdapter().getView(1, null, basket), 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("502", awaitRequest("/ApiPay/PayDelete").param("pay_id"));
        idleUntil(() -> "از سبد خرید حذف شد".equals(ShadowToast.getTextOfLatestToast()));
        awaitRequest("/ApiPay/ListBasket");
    }

    @Test
    public void emptyBasketCannotBePaid() throws Exception {
        // A single row whose pay_id is "false" marks an empty basket. The screen toasts, disables
        // pay and lists no rows.
        stub.route("/ApiPay/ListBasket", "{\"response_basket\": [{\"pay_id\": \"false\"}]}");
        signIn();
        final Payment payment = launch(Payment.class);
        awaitRequest("/ApiPay/ListBasket");
        idleUntil(() -> "سبد خرید شما خالی است".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.findViewById(R.id.btn_pay).isEnabled());
        assertEquals(0, ((ListView) payment.findViewById(R.id.list_basket)).getAdapter().getCount());
    }

    @Test
    public void chargeBoxShowsCreditAndHistoryAndAddCreditGoesToGateway() throws Exception {
        MainActivity main = dashboard();
        main.findViewById(R.id.ln_charge).performClick();
        Intent opened = nextStarted(main);
        assertPayment("tab2", opened);
        final Payment payment = launch(Payment.class, opened);
        awaitRequest("/ApiPay/ChargeList");
        // The credit line stays empty until ChargeList answers.
        idleUntil(() -> ((TextView) payment.findViewById(R.id.tv_charge)).getText().length() > 0);
        assertEquals("اعتبار حساب: 25000 تومان ", ((TextView) payment.findViewById(R.id.tv_charge)).getText().toString());
        // A history row shows the date, the signed amount and the description on a second line.
        assertEquals("1402/12/03   -25000 تومان \nخرید آزمون فصل اول ریاضی", row((ListView) payment.findViewById(R.id.list_charge), 1));
        assertEquals(View.GONE, payment.findViewById(R.id.ln_basket).getVisibility());
        // On the credit tab, the basket is hidden and never requested.
        assertNull(stub.last("/ApiPay/ListBasket"));

        ((EditText) payment.findViewById(R.id.et_price)).setText("50000");
        payment.findViewById(R.id.btn_charge_add).performClick();
        // Add_Charge is sent with the typed amount. The gateway opens on the address from its
        // answer, charge 2 here.
        assertEquals("50000", awaitRequest("/ApiPay/Add_Charge").param("price"));
        assertEquals(stub.baseUrl() + "/pay/charge/2", gateway(payment));
    }

    @Test
    public void addCreditNeedsPriceAndRefusalOpensNoGateway() throws Exception {
        stub.route("/ApiPay/Add_Charge", "{\"success\": \"false\", \"message\": \"حداقل مبلغ 10000 تومان است\"}");
        signIn();
        // Opens straight on tab2 through an explicit intent instead of the dashboard.
        Payment payment = launch(Payment.class, new Intent(RuntimeEnvironment.getApplication(), Payment.class).putExtra("gototab", "tab2"));
        // An empty amount is refused before any request.
        payment.findViewById(R.id.btn_charge_add).performClick();
        assertEquals("مبلغ را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertNull(stub.last("/ApiPay/Add_Charge"));

        ((EditText) payment.findViewById(R.id.et_price)).setText("500");
        // The stub refuses 500 with its own message. That message is toasted and no gateway
        // starts.
        payment.findViewById(R.id.btn_charge_add).performClick();
        awaitRequest("/ApiPay/Add_Charge");
        idleUntil(() -> "حداقل مبلغ 10000 تومان است".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted(payment));
    }
}
