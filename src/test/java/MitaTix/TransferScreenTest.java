/*
 * Runs GSMKeeper's requests end to end. Before each test the server reloads its accounts from
 * payserver.txt, and the phone starts on empty stores, registers as PHONE and picks connection
 * method 1. As a result, balances and request numbers begin the same every time. Tests walk the
 * menus with the Phone helpers, read TransferScreen's answer with done() and check effects with
 * balance().
 */
package MitaTix;

import static MitaTix.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import payserver.PayServer;

// Requests from GSMKeeper's menus to the payment server's stand-in on 127.0.0.1:80.
public class TransferScreenTest {
	/**
	 * PHONE and CODE must match an account in the data file, or every request is refused as an
	 * unknown phone. OTHER_PHONE is the account that receives money and pays invoices.
	 */
	static final String PHONE = "79101234567", CODE = "1234567890";
	static final String OTHER_PHONE = "79107654321", OTHER_CODE = "9876543210";
	private HttpServer server;

	@Before
	public void startServerAndPhone() throws Exception {
		// A new server per test has fresh balances, held transfers and last request numbers,
		// matching the phone's counter, which start() resets with the stores.
		server = PayServer.start(80, "stubs/payserver/payserver.txt");
		start();
		register(PHONE, CODE);
		// TransferScreen turns this server ID into 127.0.0.1.
		useServer(1, "2130706433");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	// the answer shown, then back to the main menu
	static String done() throws Exception {
		String answer = answer();
		press("Назад");
		assertEquals("Мои данные", ((List) current()).getString(0));
		return answer;
	}

	static String balance() throws Exception {
		select("Мои данные");
		select("Мой баланс");
		return done();
	}

	static String transfer(String kind, String currency) throws Exception {
		select("Перевод средств");
		select(kind);
		select(currency);
		return title();
	}

	@Test
	public void myBalanceAndDetails() throws Exception {
		assertEquals("Баланс:\nWMZ (111111111111): 100.00\nWMR (211111111111): 3000.00\n"
				+ "WME (311111111111): 50.00\nWMU (411111111111): 200.00", balance());
		select("Мои данные");
		select("Мои реквизиты");
		assertTrue(done().startsWith("Телефон: 79101234567\nWMID: 123456789012\nZ-кошелек: 111111111111"));
	}

	@Test
	public void transfersToPhoneAndPurseAndFinishedProtection() throws Exception {
		assertEquals("Перевод WMZ на телефон", transfer("На телефон", "WMZ"));
		type("Телефон", OTHER_PHONE);
		type("Cумма", "2.50");
		press("OK");
		assertEquals("Переведено 2.50 WMZ на телефон 79107654321", done());

		transfer("На WM-кошелек", "WME");
		type("E-кошелек", "322222222222");
		type("Сумма", "1");
		press("OK");
		// The server writes amounts with two decimals, so the typed 1 is answered as 1.00.
		assertEquals("Переведено 1.00 WME на кошелек 322222222222", done());

		transfer("На WM-кошелек", "WMR");
		type("R-кошелек", "222222222222");
		type("Сумма", "100");
		type("Код протекции", "secret");
		type("Срок протекции", "3");
		press("OK");
		// With both a protection code and a term, the money leaves the sender at once: WMR falls
		// from 3000.00 to 2900.00.
		assertEquals("Переведено 100.00 WMR на кошелек 222222222222 с протекцией на 3 дн.", done());
		assertTrue(balance().contains("WMR (211111111111): 2900.00"));

		registerAs(OTHER_PHONE, OTHER_CODE);
		// The receiver's 12.50 WMZ and 6.00 WME include the transfers above, but its WMR stays at
		// 500.00 until the protected 100 is finished.
		assertTrue(balance().contains("WMZ (122222222222): 12.50\nWMR (222222222222): 500.00\nWME (322222222222): 6.00"));
		transfer("Завершить перевод", "WMR");
		type("Код протекции", "secret");
		// Finishing needs the same code and exactly the held amount; the receiver then has 600.00.
		type("Сумма перевода", "100");
		press("OK");
		assertEquals("Перевод 100.00 WMR завершен", done());
		assertTrue(balance().contains("WMR (222222222222): 600.00"));
	}

	@Test
	public void mobilePaymentFromZOrRPurseRemembersThePhone() throws Exception {
		select("Оплата мобильного");
		select("МТС");
		select("Платить с Z-кошелька");
		assertEquals("Оплата МТС", title());
		type("Телефон", "79161112233");
		type("Сумма", "57");
		press("OK");
		// From the Z purse the roubles are converted at the server's rate and rounded up to cents,
		// so 57 roubles cost 2.00 WMZ. From the R purse the cost equals the roubles.
		assertEquals("Оплачено 57.00 руб. (MTS) на телефон 79161112233, списано 2.00 WMZ", done());

		// the forms are made anew after Мои данные → Назад
		select("Мои данные");
		press("Назад");
		select("Оплата мобильного");
		select("Мегафон");
		select("Платить с R-кошелька");
		assertEquals("79161112233", field("Телефон"));
		type("Сумма", "100");
		press("OK");
		assertEquals("Оплачено 100.00 руб. (MEGAFON) на телефон 79161112233, списано 100.00 WMR", done());
	}

	@Test
	public void invoicesAreIssuedPaidAndRefused() throws Exception {
		select("Счета");
		select("Выписать");
		select("WMZ");
		type("Телефон", OTHER_PHONE);
		type("Сумма", "5");
		press("OK");
		assertEquals("Счет на 5.00 WMZ выписан, код: 1", done());
		select("Счета");
		select("Выписать");
		select("WMZ");
		// The phone is cleared because the form takes only one of phone or WM id, as the last
		// check in formChecksShowTheirErrorAndSendNothing shows.
		type("Телефон", "");
		type("WM id", "210987654321");
		type("Сумма", "3");
		press("OK");
		assertEquals("Счет на 3.00 WMZ выписан, код: 2", done());

		registerAs(OTHER_PHONE, OTHER_CODE);
		select("Счета");
		select("Оплатить");
		type("Уникальный код", "1");
		press("OK");
		assertEquals("Счет 1 оплачен: 5.00 WMZ", done());
		select("Счета");
		select("Отказаться");
		type("Уникальный код", "2");
		press("OK");
		assertEquals("От оплаты счета 2 отказано", done());
		select("Счета");
		select("Оплатить");
		type("Уникальный код", "2");
		press("OK");
		// Refusing removed invoice 2, so paying it now fails as unknown, and only the 5.00 of
		// invoice 1 reaches the issuer.
		assertEquals("Ошибка: неизвестный код счета 2", done());

		registerAs(PHONE, CODE);
		assertTrue(balance().contains("WMZ (111111111111): 105.00"));
	}

	@Test
	public void topUpFromACardUpToWhatItHolds() throws Exception {
		select("Пополнение");
		type("Номер карты", "1000001");
		type("Код авторизации", "1234567890123456");
		type("Сумма", "20");
		press("OK");
		assertEquals("Зачислено 20.00 WMZ с карты 1000001", done());
		select("Пополнение");
		// The form still holds the card number, code and 20 from before. The card now has only
		// 5.00, so this top-up is refused and the balance is 100.00 + 20.00 = 120.00.
		press("OK");
		assertEquals("Ошибка: на карте только 5.00", done());
		assertTrue(balance().contains("WMZ (111111111111): 120.00"));
	}

	@Test
	public void formChecksShowTheirErrorAndSendNothing() throws Exception {
		transfer("На телефон", "WMZ");
		type("Cумма", "много");
		press("OK");
		assertEquals("Некорректно введена сумма перевода", alert());
		type("Cумма", "1");
		type("Телефон", "7910");
		press("OK");
		assertEquals("Некорректно введен номер телефона", alert());
		type("Телефон", OTHER_PHONE);
		type("Комментарий", "привет");
		press("OK");
		assertEquals("Некорректно задан комментарий. Не допускаются русские символы.", alert());

		restart();
		transfer("На WM-кошелек", "WMZ");
		type("Z-кошелек", "12222222222");
		press("OK");
		assertEquals("Некорректно введен номер кошелька. Ожидается 12 цифр.", alert());
		type("Z-кошелек", "122222222222");
		type("Код протекции", "код");
		press("OK");
		assertEquals("Некорректно задан код протекции. Не допускаются русские символы.", alert());
		type("Код протекции", "secret");
		press("OK");
		assertEquals("Задан код протекции, но не задан срок протекции", alert());
		type("Код протекции", "");
		type("Срок протекции", "3");
		press("OK");
		assertEquals("Задан срок протекции, но не задан код протекции", alert());

		restart();
		select("Оплата мобильного");
		select("МТС");
		select("Платить с R-кошелька");
		type("Сумма", "");
		press("OK");
		assertTrue(alert().startsWith("Некорректно введена сумма пополнения"));

		restart();
		select("Счета");
		select("Выписать");
		select("WMZ");
		press("OK");
		assertEquals("Введите одно из двух: или номер телефона, или WM id", alert());

		// Every check failed on the phone itself: the counter in record 5 is still 0, so no
		// request was numbered or sent.
		assertEquals("0", record(5));
	}

	@Test
	public void eachConnectionMethodReachesTheServerAndErrorsAreShown() throws Exception {
		for (int method = 0; method < 3; method++) {
			useServer(method, "2130706433");
			assertTrue(balance().startsWith("Баланс:"));
		}
		transfer("На телефон", "WMZ");
		type("Телефон", "79990000000");
		press("OK");
		// A refusal from the server comes back as ordinary answer text beginning with "Ошибка: ".
		assertEquals("Ошибка: неизвестный телефон 79990000000", done());

		// nothing listens on 127.0.0.2
		useServer(1, "2130706434");
		assertTrue(balance().startsWith("Ошибка соединения с сервером"));
	}

	@Test
	public void repeatedRequestNumberAndOtherMasterCodeAreRefused() throws Exception {
		balance();
		assertEquals("1", record(5));
		RecordStore rs = RecordStore.openRecordStore("Telepat", false);
		rs.setRecord(5, "0".getBytes(), 0, 1);
		rs.closeRecordStore();
		// Resetting record 5 to 0 makes the next request number 1 again, which the server refuses.
		// The phone's counter is then 1, so the following request sends 2 and succeeds.
		assertEquals("Ошибка: повторный номер запроса 1", balance());
		assertTrue(balance().startsWith("Баланс:"));

		registerAs(PHONE, "1111111111");
		// The server decrypts with the master code it holds for PHONE, so a request encrypted with
		// another code fails before its number is even checked.
		assertEquals("Ошибка: сообщение не расшифровано", balance());
	}
}
