/*
 * Sends one numbered request to the payment server and shows its answer. startRequest must come
 * first: it raises the counter in record 5 of the "Telepat" store, builds the request text and
 * starts a thread. That thread's run derives the host from the server ID, sends the request by raw
 * socket, GET or POST as connectMethod says, and puts the answer or the error into the form's
 * single text item. Back only shows the return screen, and the thread still writes its answer
 * here. The store stays open until closeRecordStore is called.
 */
package MitaTix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

// Отправляет запрос на сервер и показывает его ответ
public class TransferScreen extends Form implements CommandListener, Runnable {

  private Display     display;
  private Displayable returnScreen;
  /**
   * "stream" and "get" pick those two ways; any other value means POST.
   */
  private String      connectMethod;
  private String      serverId;
  private String      host;
  private String      request;
  /**
   * Opened by startRequest and left open until closeRecordStore.
   */
  private RecordStore rs;
  private Command     backCommand;

  public TransferScreen(Display display, Displayable returnScreen, String connectMethod, String serverId) {
    super("Соединение");
    this.display = display;
    this.returnScreen = returnScreen;
    this.connectMethod = connectMethod;
    this.serverId = serverId;

    backCommand = new Command("Назад", Command.BACK, 2);
    addCommand(backCommand);
    setCommandListener(this);
  }

  public void startRequest(String message, String phone) {
    showText("Соединение с сервером...");
    display.setCurrent(this);

    try {
      // Номер запроса хранится в записи 5
      rs = RecordStore.openRecordStore("Telepat", true);
      // The counter is saved before the thread starts, so a request that later fails still uses up
      // its number. If record 5 is missing or not a number, the catch below runs and nothing is
      // sent.
      int number = Integer.parseInt(new String(rs.getRecord(5))) + 1;
      byte[] rec = String.valueOf(number).getBytes();
      rs.setRecord(5, rec, 0, rec.length);

      // Example: phone 79101234567, stored counter 0 and message M give "p=79101234567;n=1;M".
      request = "p=" + phone + ";n=" + number + ";" + message;
      new Thread(this).start();
    }
    catch (Exception e) {
      showText("Ошибка: " + e.toString());
    }
  }

  public void closeRecordStore() {
    try {
      if (rs != null) {
        rs.closeRecordStore();
      }
    }
    catch (Exception e) {
    }
    // Cleared even when closing fails, so a second call does nothing.
    rs = null;
  }

  public void run() {
    String answer;
    try {
      // Server ID - IPv4-адрес сервера в виде 32-битного числа
      long id = Long.parseLong(serverId);
      // Each byte of the 32-bit ID, high byte first, becomes one part of the dotted address:
      // 2130706433 is 127·2^24 + 1, giving 127.0.0.1.
      host = ((id >> 24) & 255) + "." + ((id >> 16) & 255) + "." + ((id >> 8) & 255) + "." + (id & 255);

      if (connectMethod.compareTo("stream") == 0) {
        answer = sendStream();
      }
      else if (connectMethod.compareTo("get") == 0) {
        answer = sendHttp("http://" + host + "/?" + urlEncode(request), HttpConnection.GET);
      }
      else {
        answer = sendHttp("http://" + host + "/", HttpConnection.POST);
      }
    }
    catch (Exception e) {
      answer = "Ошибка соединения с сервером: " + e.toString();
    }
    showText(answer);
  }

  public void commandAction(Command cmd, Displayable disp) {
    if (cmd == backCommand) {
      display.setCurrent(returnScreen);
    }
  }

  private void showText(String text) {
    // Form.append(String) adds a StringItem, so the first call creates item 0 and later calls only
    // replace its text.
    if (size() == 0) {
      append(text);
    }
    else {
      ((StringItem) get(0)).setText(text);
    }
  }

  private String sendHttp(String url, String method) throws Exception {
    HttpConnection c = (HttpConnection) Connector.open(url);
    try {
      c.setRequestMethod(method);
      if (method.compareTo(HttpConnection.POST) == 0) {
        byte[] body = request.getBytes();
        c.setRequestProperty("Content-Type", "text/plain");
        c.setRequestProperty("Content-Length", String.valueOf(body.length));
        OutputStream out = c.openOutputStream();
        out.write(body);
        out.close();
      }
      InputStream in = c.openInputStream();
      String answer = new String(readAll(in), "UTF-8");
      in.close();
      return answer;
    }
    finally {
      c.close();
    }
  }

  private String sendStream() throws Exception {
    StreamConnection c = (StreamConnection) Connector.open("socket://" + host + ":80");
    try {
      byte[] body = request.getBytes();
      OutputStream out = c.openOutputStream();
      // HTTP/1.0 asks for no persistent connection, so the server closes it after answering and
      // readAll stops at end of stream.
      out.write(("POST / HTTP/1.0\r\nHost: " + host + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
      out.write(body);
      out.flush();

      InputStream in = c.openInputStream();
      byte[] data = readAll(in);
      in.close();
      out.close();

      // Ответ идет после заголовков
      int start = 0;
      // Looks for the first CR LF CR LF, which ends the headers. If there is none, start stays 0
      // and the whole reply, status line included, is returned.
      for (int i = 0; i + 3 < data.length; i++) {
        if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
          start = i + 4;
          break;
        }
      }
      return new String(data, start, data.length - start, "UTF-8");
    }
    finally {
      c.close();
    }
  }

  private byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] buf = new byte[256];
    int n;
    while ((n = in.read(buf)) > 0) {
      bout.write(buf, 0, n);
    }
    return bout.toByteArray();
  }

  /**
   * Works on bytes in the platform's default encoding. Only ASCII letters, digits, '.', '-' and
   * '_' stay as they are; every other byte, ';' and '=' included, becomes %XX in upper-case hex.
   * For example ';' is 0x3B, so b >> 4 is 3 and b & 15 is 11, giving "%3B".
   */
  private String urlEncode(String text) {
    String hex = "0123456789ABCDEF";
    StringBuffer sb = new StringBuffer();
    byte[] bytes = text.getBytes();
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 255;
      if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '.' || b == '-' || b == '_') {
        sb.append((char) b);
      }
      else {
        sb.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
      }
    }
    return sb.toString();
  }
}
