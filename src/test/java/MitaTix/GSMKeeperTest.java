/*
 * Exercises the GSMKeeper MIDlet through the Phone helpers, which press commands and pick list
 * items as a user would and wait for each event to finish. Each test begins on empty record stores
 * and so first meets the registration form. restart keeps the stores, which lets the tests check
 * what is remembered between runs. Assertions read shown titles, list items, alert texts and raw
 * records of the "Telepat" store.
 */
package MitaTix;

import static MitaTix.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GSMKeeperTest {

	@Before
	public void startPhone() throws Exception {
		start();
	}

	/**
	 * The shown screen must be a List, or the cast fails; its strings come back in display order.
	 */
	static String[] items() throws Exception {
		List list = (List) current();
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.getString(i);
		}
		return items;
	}

	@Test
	public void registrationChecksSavesAndIsKeptOnTheNextStart() throws Exception {
		assertEquals("Ваш номер телефона в международном формате:", item("Ваш номер").getLabel());
		// Eight phone digits are refused as too short, and the next try refuses a nine-digit
		// master code; eleven and ten digits pass.
		type("Ваш номер", "79101234");
		type("Мастер-код", "1234567890");
		press("OK");
		assertEquals("Слишком короткий номер телефона.", alert());
		type("Ваш номер", "79101234567");
		type("Мастер-код", "123456789");
		press("OK");
		assertTrue(alert().startsWith("Некорректно введен мастер-код"));
		register("79101234567", "1234567890");
		assertEquals("Мои данные", items()[0]);

		// The stores survive restart, so the main menu comes up without registering again.
		restart();
		assertEquals("Мои данные", items()[0]);

		registerAs("79107654321", "9876543210");
		// Registering again overwrites record 1 with the master code and record 2 with the phone.
		assertEquals("9876543210", record(1));
		assertEquals("79107654321", record(2));
	}

	@Test
	public void entryPasswordIsAskedOnStartUntilRemoved() throws Exception {
		register("79101234567", "1234567890");
		select("Настройки");
		select("Входной пароль");
		type("Входной пароль", "12");
		press("OK");
		// Two digits fail. The accepted four-digit password leads back to the settings list, whose
		// first item is Смена телефона.
		assertEquals("Требуется не менее 3 цифр.", alert());
		type("Входной пароль", "1234");
		press("OK");
		assertEquals("Смена телефона", items()[0]);

		restart();
		// After restart the password is asked for first: a wrong one gives an alert, and the right
		// one opens the main menu.
		type("Входной пароль", "4321");
		press("OK");
		assertEquals("Неверный входной пароль.", alert());
		type("Входной пароль", "1234");
		press("OK");
		assertEquals("Мои данные", items()[0]);

		select("Настройки");
		select("Входной пароль");
		// a pause, as for a call, keeps the screen shown and asks for no password
		Displayable shown = current();
		pauseAndResume();
		assertSame(shown, current());
		press("Снять пароль");
		restart();
		assertEquals("Мои данные", items()[0]);
	}

	@Test
	public void networkSettingsAreSavedAndShownAgain() throws Exception {
		register("79101234567", "1234567890");
		useServer(2, "2130706433");
		select("Настройки");
		select("Настройки сети");
		// The chosen index 2 is shown again on reopening and is stored in record 6 as "get".
		assertEquals(2, ((ChoiceGroup) item("Метод соединения")).getSelectedIndex());
		assertEquals("2130706433", field("Server ID"));
		assertEquals("get", record(6));
	}

	static void addContact(String name, String phone, String zPurse) throws Exception {
		press("Добавить");
		type("Имя", name);
		type("Телефон", phone);
		type("Z-кошелек", zPurse);
		press("Сохранить");
	}

	@Test
	public void contactsAreCheckedSortedEditedFoundAndDeleted() throws Exception {
		register("79101234567", "1234567890");
		select("Контакты");
		assertEquals("-== нет записей ==-", items()[0]);

		addContact("Петр", "7910765", "");
		// Seven digits fail the phone check and eleven digits fail the purse check. Each alert
		// keeps the form, so only the bad field is retyped before saving again.
		assertEquals("Некорректно введен номер телефона", alert());
		type("Телефон", "79107654321");
		type("Z-кошелек", "12222222222");
		press("Сохранить");
		assertEquals("Некорректно введен номер кошелька - ожидается 12 цифр", alert());
		type("Z-кошелек", "122222222222");
		press("Сохранить");
		addContact("Анна", "79101112233", "");
		addContact("Вера", "79104445566", "");
		// The list is sorted by name, not by the order of adding, and renaming Петр to Борис below
		// moves the entry.
		assertEquals("[Анна, Вера, Петр]", Arrays.toString(items()));

		select("Петр");
		assertEquals("122222222222", field("Z-кошелек"));
		type("Имя", "Борис");
		press("Сохранить");
		assertEquals("[Анна, Борис, Вера]", Arrays.toString(items()));

		press("Найти");
		type("Найти", "вЕр");
		press("OK");
		// The mixed-case "вЕр" still selects Вера at index 2, so the search ignores case.
		assertEquals(2, ((List) current()).getSelectedIndex());

		press("Удалить");
		press("Отмена");
		// Cancel keeps all three entries; OK after the question deletes the selected Вера.
		assertEquals(3, items().length);
		press("Удалить");
		assertEquals("Вы уверены?", ((StringItem) ((Form) current()).get(0)).getText());
		press("OK");
		assertEquals("[Анна, Борис]", Arrays.toString(items()));
	}

	@Test
	public void contactsFillTheFormsThatAskForThem() throws Exception {
		register("79101234567", "1234567890");
		select("Контакты");
		press("Добавить");
		type("Имя", "Петр");
		type("Телефон", "79107654321");
		type("R-кошелек", "222222222222");
		press("Сохранить");
		press("Назад");

		// Back has returned to the main menu. The contact picker fills Телефон on the phone
		// transfer, mobile payment and invoice forms, and R-кошелек on the WMR purse form.
		select("Перевод средств");
		select("На телефон");
		select("WMZ");
		press("Контакты");
		select("Петр");
		assertEquals("79107654321", field("Телефон"));
		press("Назад");
		press("Назад");
		select("На WM-кошелек");
		select("WMR");
		press("Контакты");
		select("Петр");
		assertEquals("222222222222", field("R-кошелек"));

		restart();
		select("Оплата мобильного");
		select("МТС");
		select("Платить с R-кошелька");
		press("Контакты");
		select("Петр");
		assertEquals("79107654321", field("Телефон"));

		restart();
		select("Счета");
		select("Выписать");
		select("WMZ");
		press("Контакты");
		select("Петр");
		assertEquals("79107654321", field("Телефон"));
	}

	@Test
	public void helpShowsTheScreensTextAndExitEndsTheMidlet() throws Exception {
		press("Помощь");
		// Help shows an alert with text for the screen it was pressed on: the registration form,
		// the transfer type list and a purse form.
		assertTrue(alert().startsWith("Введите Ваш телефонный номер"));
		register("79101234567", "1234567890");
		select("Перевод средств");
		press("Помощь");
		assertEquals("Выберите тип перевода", alert());
		select("На WM-кошелек");
		select("WMZ");
		press("Помощь");
		assertTrue(alert().startsWith("Введите номер кошелька"));

		restart();
		press("Выход");
		// press stops waiting once another MIDlet is current, so Выход can end this one, and the
		// bridge no longer returns it.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
