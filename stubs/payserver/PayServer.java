/*
 * Stand-in for the payment server that GSMKeeper's TransferScreen talks to; the real one can't be had.
 * It keeps the accounts, cards and rate of payserver.txt in memory, decrypts each request as the MIDlet
 * encrypts it and answers in Russian plain text. Start: PayServer [port] [data file], by default 80 and
 * stubs/payserver/payserver.txt; it listens on 127.0.0.1.
 */
package payserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import MitaTix.MessageEncoder;

public class PayServer implements HttpHandler {
	static final String CURRENCIES = "ZREU";

	static class Account {
		String phone, masterCode, wmid;
		String[] purses = new String[4];
		BigDecimal[] balances = new BigDecimal[4];
		long lastNumber;
	}

	static class Card {
		String number, authCode;
		int currency;
		BigDecimal amount;
	}

	// a protected transfer held until its receiver finishes it, or an invoice waiting for its payer
	static class Held {
		Account from, to;
		String code;
		int currency;
		BigDecimal amount;
	}

	private final List<Account> accounts = new ArrayList<>();
	private final List<Card> cards = new ArrayList<>();
	private final List<Held> protectedTransfers = new ArrayList<>();
	private final Map<String, Held> invoices = new HashMap<>();
	private BigDecimal rate;
	private int lastInvoice;

	public PayServer(String dataFile) throws Exception {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("account")) {
				Account a = new Account();
				a.phone = f[1];
				a.masterCode = f[2];
				a.wmid = f[3];
				for (int i = 0; i < 4; i++) {
					a.purses[i] = f[4 + 2 * i];
					a.balances[i] = new BigDecimal(f[5 + 2 * i]);
				}
				accounts.add(a);
			} else if (f[0].equals("card")) {
				Card c = new Card();
				c.number = f[1];
				c.authCode = f[2];
				c.currency = currency(f[3]);
				c.amount = new BigDecimal(f[4]);
				cards.add(c);
			} else if (f[0].equals("rate")) {
				rate = new BigDecimal(f[1]);
			}
		}
	}

	public static HttpServer start(int port, String dataFile) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new PayServer(dataFile));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port, args.length > 1 ? args[1] : "stubs/payserver/payserver.txt");
		System.out.println("Payment server stand-in on 127.0.0.1:" + port);
	}

	public void handle(HttpExchange exchange) {
		try {
			String request;
			if (exchange.getRequestMethod().equals("GET")) {
				String query = exchange.getRequestURI().getRawQuery();
				request = URLDecoder.decode(query == null ? "" : query, "UTF-8");
			} else {
				request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			}
			byte[] answer = answer(request).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			bout.write(buf, 0, n);
		}
		return bout.toByteArray();
	}

	// request: p=<phone>;n=<number>;<Base64 of the ciphertext>v=G<version>;
	synchronized String answer(String request) {
		String phone, cipherText;
		long number;
		try {
			int i1 = request.indexOf(';');
			int i2 = request.indexOf(';', i1 + 1);
			int v = request.lastIndexOf("v=G");
			if (!request.startsWith("p=") || !request.startsWith("n=", i1 + 1) || v < i2) {
				return "Ошибка: неверный запрос";
			}
			phone = request.substring(2, i1);
			number = Long.parseLong(request.substring(i1 + 3, i2));
			cipherText = request.substring(i2 + 1, v);
		} catch (Exception e) {
			return "Ошибка: неверный запрос";
		}

		Account account = byPhone(phone);
		if (account == null) {
			return "Ошибка: неизвестный телефон " + phone;
		}
		String plain;
		try {
			plain = decrypt(cipherText, account.masterCode);
		} catch (Exception e) {
			return "Ошибка: сообщение не расшифровано";
		}
		if (number <= account.lastNumber) {
			return "Ошибка: повторный номер запроса " + number;
		}
		account.lastNumber = number;

		// command;name:value;...; fields without a name are kept in order
		List<String> plainFields = new ArrayList<>();
		Map<String, String> fields = new HashMap<>();
		String[] parts = plain.split(";", -1);
		for (int i = 1; i < parts.length; i++) {
			int c = parts[i].indexOf(':');
			if (c < 0) {
				plainFields.add(parts[i]);
			} else {
				fields.put(parts[i].substring(0, c), parts[i].substring(c + 1));
			}
		}
		try {
			return command(account, parts[0], fields, plainFields);
		} catch (Refusal r) {
			return "Ошибка: " + r.getMessage();
		}
	}

	static String decrypt(String cipherText, String masterCode) throws Exception {
		byte[] key = Base64.decode(new MessageEncoder().generateKey(Long.parseLong(masterCode)).getBytes());
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESEngine()));
		cipher.init(false, new KeyParameter(key));
		byte[] in = Base64.decode(cipherText.getBytes(StandardCharsets.US_ASCII));
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int length = cipher.processBytes(in, 0, in.length, out, 0);
		length += cipher.doFinal(out, length);
		return new String(out, 0, length, StandardCharsets.UTF_8);
	}

	static class Refusal extends Exception {
		Refusal(String message) {
			super(message);
		}
	}

	private String command(Account a, String command, Map<String, String> f, List<String> plain) throws Refusal {
		switch (command) {
		case "balance": {
			StringBuilder sb = new StringBuilder("Баланс:");
			for (int i = 0; i < 4; i++) {
				sb.append("\nWM").append(CURRENCIES.charAt(i)).append(" (").append(a.purses[i]).append("): ")
						.append(a.balances[i]);
			}
			return sb.toString();
		}
		case "properties": {
			StringBuilder sb = new StringBuilder("Телефон: " + a.phone + "\nWMID: " + a.wmid);
			for (int i = 0; i < 4; i++) {
				sb.append('\n').append(CURRENCIES.charAt(i)).append("-кошелек: ").append(a.purses[i]);
			}
			return sb.toString();
		}
		case "transferphone": {
			int cur = currency(f.get("curr"));
			Account to = byPhone(f.get("phone"));
			if (to == null) {
				throw new Refusal("неизвестный телефон " + f.get("phone"));
			}
			BigDecimal amount = take(a, cur, amount(f.get("amount")));
			to.balances[cur] = to.balances[cur].add(amount);
			return "Переведено " + amount + " " + f.get("curr") + " на телефон " + to.phone;
		}
		case "transferpurse": {
			int cur = currency(f.get("curr"));
			Account to = null;
			for (Account b : accounts) {
				if (b.purses[cur].equals(f.get("purse"))) {
					to = b;
				}
			}
			if (to == null) {
				throw new Refusal("неизвестный кошелек " + f.get("purse"));
			}
			String code = f.get("cprot");
			BigDecimal amount = take(a, cur, amount(f.get("amount")));
			if (code == null || code.length() == 0) {
				to.balances[cur] = to.balances[cur].add(amount);
				return "Переведено " + amount + " " + f.get("curr") + " на кошелек " + to.purses[cur];
			}
			Held h = new Held();
			h.from = a;
			h.to = to;
			h.code = code;
			h.currency = cur;
			h.amount = amount;
			protectedTransfers.add(h);
			return "Переведено " + amount + " " + f.get("curr") + " на кошелек " + to.purses[cur]
					+ " с протекцией на " + f.get("dprot") + " дн.";
		}
		case "ftransfer": {
			int cur = currency(f.get("curr"));
			BigDecimal amount = amount(f.get("amount"));
			for (Held h : protectedTransfers) {
				if (h.to == a && h.currency == cur && h.code.equals(f.get("cprot")) && h.amount.compareTo(amount) == 0) {
					protectedTransfers.remove(h);
					a.balances[cur] = a.balances[cur].add(amount);
					return "Перевод " + amount + " " + f.get("curr") + " завершен";
				}
			}
			throw new Refusal("неизвестный код протекции");
		}
		case "fill": {
			String operator = plain.isEmpty() ? "" : plain.get(0);
			if (!operator.equals("MTS") && !operator.equals("BEELINE") && !operator.equals("MEGAFON")) {
				throw new Refusal("неизвестный оператор " + operator);
			}
			int cur = currency(f.get("curr"));
			BigDecimal roubles = amount(f.get("amount"));
			BigDecimal cost = roubles;
			if (cur == 0) {
				cost = roubles.divide(rate, 2, RoundingMode.CEILING);
			} else if (cur != 1) {
				throw new Refusal("оплата только с Z- или R-кошелька");
			}
			take(a, cur, cost);
			return "Оплачено " + roubles + " руб. (" + operator + ") на телефон " + f.get("phone") + ", списано "
					+ cost + " " + f.get("curr");
		}
		case "createinv":
		case "invwmid": {
			int cur = currency(f.get("curr"));
			Account payer = null;
			for (Account b : accounts) {
				if (command.equals("createinv") ? b.phone.equals(f.get("phone")) : b.wmid.equals(f.get("wmid"))) {
					payer = b;
				}
			}
			if (payer == null) {
				throw new Refusal(command.equals("createinv") ? "неизвестный телефон " + f.get("phone")
						: "неизвестный WMID " + f.get("wmid"));
			}
			Held h = new Held();
			h.from = payer;
			h.to = a;
			h.currency = cur;
			h.amount = amount(f.get("amount"));
			h.code = String.valueOf(++lastInvoice);
			invoices.put(h.code, h);
			return "Счет на " + h.amount + " " + f.get("curr") + " выписан, код: " + h.code;
		}
		case "invpay":
		case "invcancel": {
			String code = plain.isEmpty() ? "" : plain.get(0);
			Held h = invoices.get(code);
			if (h == null || h.from != a) {
				throw new Refusal("неизвестный код счета " + code);
			}
			if (command.equals("invcancel")) {
				invoices.remove(code);
				return "От оплаты счета " + code + " отказано";
			}
			take(a, h.currency, h.amount);
			h.to.balances[h.currency] = h.to.balances[h.currency].add(h.amount);
			invoices.remove(code);
			return "Счет " + code + " оплачен: " + h.amount + " WM" + CURRENCIES.charAt(h.currency);
		}
		case "paymer": {
			BigDecimal amount = amount(f.get("amount"));
			for (Card c : cards) {
				if (c.number.equals(f.get("num")) && c.authCode.equals(f.get("pin"))) {
					if (amount.compareTo(c.amount) > 0) {
						throw new Refusal("на карте только " + c.amount);
					}
					c.amount = c.amount.subtract(amount);
					a.balances[c.currency] = a.balances[c.currency].add(amount);
					return "Зачислено " + amount + " WM" + CURRENCIES.charAt(c.currency) + " с карты " + c.number;
				}
			}
			throw new Refusal("неизвестная карта " + f.get("num"));
		}
		default:
			throw new Refusal("неизвестная команда " + command);
		}
	}

	private Account byPhone(String phone) {
		for (Account a : accounts) {
			if (a.phone.equals(phone)) {
				return a;
			}
		}
		return null;
	}

	private static int currency(String name) throws Refusal {
		int i = name == null || name.length() != 3 || !name.startsWith("WM") ? -1 : CURRENCIES.indexOf(name.charAt(2));
		if (i < 0) {
			throw new Refusal("неизвестная валюта " + name);
		}
		return i;
	}

	private static BigDecimal amount(String text) throws Refusal {
		try {
			BigDecimal amount = new BigDecimal(text.replace(',', '.'));
			if (amount.signum() > 0 && amount.stripTrailingZeros().scale() <= 2) {
				return amount.setScale(2);
			}
		} catch (Exception e) {
		}
		throw new Refusal("неверная сумма " + text);
	}

	// takes the amount from the account's purse
	private static BigDecimal take(Account a, int cur, BigDecimal amount) throws Refusal {
		if (amount.compareTo(a.balances[cur]) > 0) {
			throw new Refusal("недостаточно средств на кошельке " + a.purses[cur]);
		}
		a.balances[cur] = a.balances[cur].subtract(amount);
		return amount;
	}
}
