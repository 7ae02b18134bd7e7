package MitaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

// Drives GSMKeeper's screens on MicroEmulator's headless device as key presses do.
class Phone {
	static GSMKeeper midlet;
	// the screen under the Alert that is shown, if any
	private static Displayable screen;

	// Starts GSMKeeper on empty record stores: the first time by MicroEmulator's
	// headless start, then as MicroEmulator starts a MIDlet again.
	static void start() throws Exception {
		if (midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MitaTix.GSMKeeper" });
			midlet = (GSMKeeper) MIDletBridge.getCurrentMIDlet();
			current();
		} else {
			MIDletBridge.getRecordStoreManager().deleteStores();
			restart();
		}
	}

	// Starts a new GSMKeeper on the record stores that the last one left.
	static void restart() throws Exception {
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new GSMKeeper();
		MIDletBridge.setCurrentMIDlet(midlet);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		current();
	}

	// Pauses GSMKeeper and lets it go on, as an incoming call does.
	static void pauseAndResume() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		current();
	}

	// The screen shown once the events before it are done.
	static Displayable current() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		Display display = Display.getDisplay(midlet);
		display.callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		Displayable d = display.getCurrent();
		if (!(d instanceof Alert)) {
			screen = d;
		}
		return d;
	}

	static String title() throws Exception {
		return current().getTitle();
	}

	// The text of the Alert shown: an error or help.
	static String alert() throws Exception {
		Displayable d = current();
		assertTrue("no alert on " + d.getTitle(), d instanceof Alert);
		return ((Alert) d).getString();
	}

	// Gives the screen's own command with this label to the screen's listener.
	static void press(String label) throws Exception {
		current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(screen)) {
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
				if (MIDletBridge.getCurrentMIDlet() == midlet) {
					current();
				}
				return;
			}
		}
		fail("no command " + label + " on " + screen.getTitle());
	}

	// Chooses the item of the List shown.
	static void select(String item) throws Exception {
		current();
		List list = (List) screen;
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				midlet.commandAction(List.SELECT_COMMAND, list);
				current();
				return;
			}
		}
		fail("no item " + item + " on " + list.getTitle());
	}

	static Item item(String label) throws Exception {
		current();
		Form form = (Form) screen;
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i).getLabel() != null && form.get(i).getLabel().startsWith(label)) {
				return form.get(i);
			}
		}
		throw new AssertionError("no field " + label + " on " + form.getTitle());
	}

	static void type(String label, String text) throws Exception {
		((TextField) item(label)).setString(text);
	}

	static String field(String label) throws Exception {
		return ((TextField) item(label)).getString();
	}

	static void choose(String label, int index) throws Exception {
		((ChoiceGroup) item(label)).setSelectedIndex(index, true);
	}

	static void register(String phone, String code) throws Exception {
		type("Ваш номер", phone);
		type("Мастер-код", code);
		press("OK");
		assertEquals("GSM Keeper - GPRS", title());
		assertTrue(current() instanceof List);
	}

	// Настройки → Настройки сети, then back to the main menu
	static void useServer(int method, String serverId) throws Exception {
		select("Настройки");
		select("Настройки сети");
		choose("Метод соединения", method);
		type("Server ID", serverId);
		press("OK");
		press("Назад");
	}

	static void registerAs(String phone, String code) throws Exception {
		select("Настройки");
		select("Смена телефона");
		register(phone, code);
	}

	// A record of GSMKeeper's store of settings
	static String record(int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("Telepat", false);
		String value = new String(rs.getRecord(id));
		rs.closeRecordStore();
		return value;
	}

	// The text that TransferScreen shows once the server has answered.
	static String answer() throws Exception {
		for (int i = 0; i < 200; i++) {
			Form form = (Form) current();
			String text = ((StringItem) form.get(0)).getText();
			if (!text.startsWith("Соединение")) {
				return text;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no answer");
	}
}
