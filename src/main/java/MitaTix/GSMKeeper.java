/*
 * Runs a menu-driven phone client for a payment service: the user registers a phone number and a
 * 10-character master code, then uses lists and forms to check balance, transfer funds, top up a
 * mobile number, work with invoices and keep personal contacts. Settings and session data live in
 * numbered records of one record store, read and written by readRecord and writeRecord. Screens
 * are built lazily by showScreen and are dropped by clearForms, so they are rebuilt fresh on the
 * next visit. Every user action arrives in commandAction, which dispatches on the current screen
 * and either moves to another screen or builds a semicolon-separated request string for
 * sendRequest. startApp must run first: it loads the stored phone, restores the session key that
 * sendRequest needs, and picks the PIN, main or registration screen.
 */
package MitaTix;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GSMKeeper extends MIDlet implements CommandListener {

  private TextField      masterCodeField;
  private TextField      mobileAmountField;
  private TextField      invoiceAmountField;
  private TextField      transferAmountField;
  private TextField      purseAmountField;
  /**
   * Screen that opened the contact list; the contact list handler uses it to decide whether a
   * picked contact is edited or copied back into that screen, and Back returns to it.
   */
  Displayable            returnScreen;
  private TextField      protectionCodeField;
  private TextField      transferCommentField;
  private TextField      purseCommentField;
  /**
   * Constraint shared by the phone, purse, WM id and server ID text fields that showScreen
   * creates.
   */
  int                    inputMode  = TextField.PHONENUMBER;
  /**
   * Action the confirmation form carries out on OK; only "deletecontact" is acted upon.
   */
  private String         pendingAction;
  /**
   * Screen the confirmation form returns to when the user does not confirm.
   */
  Displayable            confirmReturn;
  private Form           confirmForm;
  List                   contactList;
  private Form           invoiceForm;
  private List           currencyList;
  private TextField      protectionDaysField;
  private String         savedPhone;
  private TextField      ePurseField;
  /**
   * Created and dropped inside restoreSession and sendRequest; it is null between those calls.
   */
  MessageEncoder         encoder;
  /**
   * Session key derived from the stored master code by restoreSession; empty means no session, and
   * the registration form's Back exits the application in that case.
   */
  private String         encodedKey;
  private TextField      finishProtectionField;
  private TextField      finishAmountField;
  private Form           finishForm;
  private TextField      uniqueCodeField;
  private List           invoiceList;
  private Form           mobileForm;
  /**
   * Operator code chosen in the mobile operator list; it becomes the second field of the "fill"
   * request and picks the mobile form title.
   */
  private String         operator;
  private List           mobileOperatorList;
  private List           accountMenu;
  /**
   * Registered phone from record 2; it is sent with every request and must be at least 9
   * characters for restoreSession to succeed.
   */
  private static String  userPhone  = "";
  private TextField      regPhoneField;
  private TextField      nameField;
  private ChoiceGroup    methodChoice;
  private Form           netOptionsForm;
  private List           optionsList;
  /**
   * Start-up password from record 3; "0" means none, and startApp asks for it only when it is 3 or
   * more characters long.
   */
  private String         pin;
  private Form           pinForm;
  private List           mobilePurseList;
  /**
   * "pay" or "cancel"; chosen in the invoice list before the pay/cancel form is built, because
   * showScreen reads it to pick the form title and the OK handler reads it to pick the request.
   */
  private String         invoiceOp;
  private Form           payCancelForm;
  private TextField      paymerAmountField;
  private Form           paymerForm;
  private TextField      paymerCardField;
  private TextField      paymerAuthField;
  private TextField      contactPhoneField;
  private TextField      mobilePhoneField;
  private TextField      invoicePhoneField;
  private TextField      transferPhoneField;
  private TextField      pinField;
  private TextField      purseField;
  private TextField      rPurseField;
  private Form           registrationForm;
  private ContactStore   contactStore;
  private TextField      serverIdField;
  private Form           transferPhoneForm;
  private Form           transferPurseForm;
  private List           transferMenu;
  /**
   * Currency code such as "WMZ" set by the currency list or the mobile purse list and inserted
   * into transfer, invoice and top-up requests.
   */
  private String         currency;
  private TextField      uPurseField;
  /**
   * Appended unencoded to every request by sendRequest as "v=G" plus this value.
   */
  private static String  version    = "1.5.4.GP";
  private TextField      wmIdField;
  private TextField      zPurseField;
  private Command        backCommand;
  private Command        cancelCommand;
  private Command        contactsCommand;
  private Form           contactForm;
  /**
   * Set after the first startApp so that resuming after pauseApp does not repeat the start-up
   * checks.
   */
  private boolean        started    = false;
  private Command        deleteCommand;
  private Display        display;
  private Command        editCommand;
  private Command        exitCommand;
  private Command        findCommand;
  private TextField      findField;
  private Form           findForm;
  List                   savedContacts;
  private Command        helpCommand;
  /**
   * True while the contact form holds a new contact, false while it edits the selected one; the
   * save handler picks addContact or updateContact by it.
   */
  private boolean        adding;
  private List           mainMenu;
  private Command        addContactCommand;
  private Form           newPinForm;
  /**
   * Form name chosen in the transfer or invoice list; the currency list handler opens the matching
   * form after the currency is picked, and Back there returns to the invoice list when it is
   * "CreateInvoiceForm".
   */
  private String         transferTarget;
  private Command        okCommand;
  private Command        removePinCommand;
  private Command        saveCommand;

  /**
   * Creates the shared commands and starts every text field at the empty string, so later
   * compareTo and length calls on them do not meet null. The contact and confirmation forms are
   * built here, before any screen is shown, because the contact list handlers write into
   * contactForm's fields and switch to confirmForm without calling showScreen first. The record
   * store used by contactStore is prepared by its init call.
   */
  public GSMKeeper() {

    okCommand = new Command("OK", Command.OK, 1);
    saveCommand = new Command("Сохранить", Command.SCREEN, 1);
    backCommand = new Command("Назад", Command.BACK, 2);

    findCommand = new Command("Найти", Command.SCREEN, 3);
    contactsCommand = new Command("Контакты", Command.SCREEN, 3);
    addContactCommand = new Command("Добавить", Command.SCREEN, 4);
    deleteCommand = new Command("Удалить", Command.SCREEN, 3);
    cancelCommand = new Command("Отмена", Command.SCREEN, 2);

    editCommand = new Command("Редактировать", Command.SCREEN, 3);
    removePinCommand = new Command("Снять пароль", Command.SCREEN, 2);
    exitCommand = new Command("Выход", Command.EXIT, 8);
    helpCommand = new Command("Помощь", Command.HELP, 5);

    operator = "";
    currency = "";
    encodedKey = "";
    pin = "";
    savedPhone = "";
    invoiceOp = "";
    pendingAction = "";
    transferTarget = "";

    contactList = null;
    savedContacts = null;
    contactStore = new ContactStore();
    adding = false;
    returnScreen = null;
    confirmReturn = null;

    contactStore.init();
    showScreen("contactForm");
    showScreen("ConfirmForm");
  }

  // Определяем, является ли строка числом
  private boolean isNumeric(String str) {
    // Accepts any mix of digits, signs, dots and commas, so "10.65" and "10,65" pass, "10 р"
    // fails, and so does a string such as "1-2" since order is not checked; the empty string
    // returns false.
    String numericChars = "-+0123456789.,";
    boolean boolState = true;

    if (str.length() == 0)
      return false;

    // The loop keeps going after a bad character; the flag once cleared stays false.
    for (int intCount = 0; intCount <= str.length() - 1; intCount++) {
      if (numericChars.indexOf(str.charAt(intCount)) == -1) {
        boolState = false;
      }
    }
    return boolState;
  }

  /**
   * Requires isNumeric first and then a successful Integer.valueOf: "100" passes, "10.5" passes
   * isNumeric but throws in valueOf and so returns false, and "" fails at isNumeric.
   */
  private boolean isInteger(String value) {
    boolean result = true;
    if (isNumeric(value)) {
      try {
        Integer.valueOf(value).intValue();
      }
      catch (Exception e) {
        result = false;
      }
    }
    else {
      result = false;
    }
    return result;
  }

  // Проверяет валидность номера телефона
  private boolean isValidPhone(String value) {
    // The catch turns a null argument, which makes length() throw, into false; any string of 9 or
    // more characters is accepted, for example "79101234567" with 11 characters.
    try {
      // Номер телефона должен быть длиной не менее 9 цифр
      if (value.length() < 9)
        return false;
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

  // Проверяет валидность номера кошелька
  private boolean isValidPurse(String value) {
    // Номер кошелька всегда длиной 12 знаков
    if (value.length() != 12)
      return false;
    // Length is the only test here: a 12-character string of any characters returns true.
    return true;
  }

  /**
   * Checks each character of a comment or protection code against a fixed list of printable ASCII
   * and a few Latin-1 symbols; Cyrillic letters are not in it, and neither is ';', so the value
   * cannot add a field separator to the request string it is placed into.
   */
  private boolean isAllowedComment(String value) {
    // Допускаем пустые поля комментариев
    if (value.length() == 0)
      return true;

    // Список разрешенных символов в строках комментариев
    String allowedChars = "!#$%&'()*+,-./0123456789:=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\"]_`abcdefghijklmnopqrstuvwxyz{|}~\u00a0\u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00a9\u00aa\u00ab\u00ac\u00ad\u00ae\u00af\u00b0\u00b1\u00b2\u00b3\u00b4\u00b5\u00b6\u00b7 ";

    for (int i = 0; i < value.length(); i++) {
      // Each character is taken as a one-character substring so indexOf(String) can look it up in
      // the list.
      String ch = value.substring(i, i + 1);
      if (allowedChars.indexOf(ch) == -1)
        return false;
    }

    return true;
  }

  /**
   * Maps a screen name to its help text through a chain of exact string comparisons; a name with
   * no entry, such as "menu" or "FinishTransferForm", falls through to the last line and yields
   * "Помощь: " followed by the name.
   */
  private String getHelpText(String helpScreenName) {
    // Возвращает текст для online-помощи

    if (helpScreenName.compareTo("newPINCodeForm") == 0) {
      return "Входной пароль (защита от детей) запрашивается каждый раз при запуске GSM Keeper. Для сброса входного пароля используйте команду [Снять пароль]";
    }

    if (helpScreenName.compareTo("MobileForm") == 0) {
      return "Введите номер мобильного телефона в международном формате без знака +, например 79101234567 или 70951234567. Введите сумму пополнения в рублях. Если Вы выбрали оплату с Z-кошелька, то списание средств будет произведено согласно сегодняшнему курсу RUR/USD ЦБ. После этого выберите [Ок]";
    }

    if (helpScreenName.compareTo("MyInfomenu") == 0) {
      return "Выберите пункт";
    }

    if (helpScreenName.compareTo("Transfermenu") == 0) {
      return "Выберите тип перевода";
    }

    if (helpScreenName.compareTo("Currencymenu") == 0) {
      return "Выберите тип WM-валюты";
    }

    if (helpScreenName.compareTo("Mobilemenu") == 0) {
      return "Выберите оператора мобильной связи";
    }

    if (helpScreenName.compareTo("MobilePursemenu") == 0) {
      return "Выберите кошелек платежа. Если Вы выбираете Z-кошелек, то платеж будет осуществлен по текущему курсу ЦБ.";
    }

    if (helpScreenName.compareTo("TransferPhoneForm") == 0) {
      return "Введите номер  телефона в международном формате без знака +, например 79101234567 или 70951234567. Введите размер перевода, например '10.65'. После этого выберите [Ok]. Вы также можете ввести примечание к переводу (только латинские символы или цифры))";
    }

    if (helpScreenName.compareTo("TransferPurseForm") == 0) {
      return "Введите номер кошелька (только 12 цифр). Введите размер перевода, например '10.65'. Вы также можете определить коментарии к переводу (только латинские символы или цифры), код протекции (только латинские символы или цифры) и срок протекции (в днях)";
    }

    if (helpScreenName.compareTo("Invoicemenu") == 0) {
      return "Выберите тип операции по счетам";
    }

    if (helpScreenName.compareTo("CreateInvoiceForm") == 0) {
      return "Введите номер телефона в международном формате без знака +, например 79101234567. Введите сумму выписываемого счета, например '10.65'. После этого выберите [Ok]";
    }

    if (helpScreenName.compareTo("PayCancelInvoiceForm") == 0) {
      return "Введите уникальный код выписанного вам счета. После этого выберите [Оплатить] (или [Отказаться])";
    }

    if (helpScreenName.compareTo("RegForm") == 0) {
      return "Введите Ваш телефонный номер в международном формате без знака + (например 79101234567) и 10-значный мастер-код, выданный Вам при регистрации в сиcтеме ПримерПэй.\nДля регистрации отправьте SMS-сообщение '10#reg' (без кавычек) на телефон 79000000001 или 79000000002.  После этого Вам перезвонит автооператор и сообщит мастер-код.\nВНИМАНИЕ! После активации приложения Ваш телефон получает доступ к управлению электронными WM-кошельками, зарегистрированными в системе ПримерПэй. Не передавайте телефон третьим лицам после ввода мастер-кода!";
    }

    if (helpScreenName.compareTo("WMCardForm") == 0) {
      return "Введите номер карты. Введите 16-значный код авторизации карты. Выберите [OK]. Через некоторое время система ПримерПэй произведет зачисление указанной суммы на кошелек соответствующего типа в системе ПримерПэй.";
    }

    if (helpScreenName.compareTo("NetOptionsForm") == 0) {
      return "Выбор метода соединения с сервером. Если телефон не устанавливает соединения с сервером, попробуйте поочередно все 3 метода. Для смартфонов на базе Symbian OS следует выбрать Метод 1.";
    }

    if (helpScreenName.compareTo("contactForm") == 0) {
      return "Номер телефона следует хранить в международном стандарте без знака +, например, 79101234567 или 70951234567. Номера кошельков определяются только 12 цифрами без букв Z, R или E";
    }

    return "Помощь: " + helpScreenName;
  }

  /**
   * Shows the alert without a follow-up screen, so after it is dismissed the display returns to
   * the screen that was current before it.
   */
  private void showAlert(String alertHeader, String alertText) {
    showAlertThen(alertHeader, alertText, null);
  }

  /**
   * The alert waits for the user to dismiss it because its timeout is FOREVER. Only the exact
   * header "Ошибка" gives the error type; any other header, including "Помощь", gives the info
   * type.
   */
  private void showAlertThen(String alertHeader, String alertText, Displayable nextScreen) {
    Alert alert = new Alert(alertHeader);
    alert.setString(alertText);
    alert.setTimeout(Alert.FOREVER);
    if (alertHeader.compareTo("Ошибка") == 0) {
      alert.setType(AlertType.ERROR);
    }
    else {
      alert.setType(AlertType.INFO);
    }

    // With a next screen given, the display moves there once the alert is dismissed instead of
    // back to the previous screen.
    if (nextScreen != null) {
      display.setCurrent(alert, nextScreen);
      nextScreen.notify();
    }
    else {
      display.setCurrent(alert);
    }
  }

  /**
   * Rebuilds the session key from stored data: record 1 must hold exactly 10 characters and
   * userPhone must already be loaded with at least 9 characters, which is why startApp calls
   * loadUserPhone before this. A master code that is not a valid long, for example "12345abcde",
   * makes parseLong throw and the method return false. On success encodedKey is left set for
   * sendRequest.
   */
  private boolean restoreSession() {
    String masterCode = "";

    try {
      // readRecord returns "0" for a missing record, which fails the length test below.
      masterCode = readRecord(1);

      if (masterCode.length() != 10)
        return false;

      if (userPhone.length() < 9)
        return false;

      encoder = new MessageEncoder();
      encodedKey = encoder.generateKey(Long.parseLong(masterCode));

      encoder = null;

    }
    catch (Exception e) {
      // Ошибка восстановления сессии
      return false;
    }

    // Reached only after the try completed, so encodedKey here is the value generateKey returned.
    if (encodedKey.length() == 0)
      return false;

    return true;
  }

  /**
   * Encodes a request such as "balance;" with the session key, reads the connection settings from
   * records 6 and 7 with defaults, adds the version tag and hands the result with the user's phone
   * to a TransferScreen. An empty encoding result stops the request with an error alert and
   * nothing is sent.
   */
  private void sendRequest(String message) {
    // Кодируем сообщение
    encoder = new MessageEncoder();
    encoder.key = encodedKey;
    encoder.message = message;

    String encodedMessage = encoder.encode();

    encoder = null;

    if (encodedMessage.length() == 0) {
      showAlert("Ошибка", "Ошибка кодирования сообщения! Пожалуйста, обратитесь к разработчикам - support@mail.example для уточнения деталей");
      return;
    }

    // Читаем способ коннекта
    String connectMethod = readRecord(6);

    // A stored "0" (the value readRecord returns for a missing record) or "auto" is sent as "post"
    // here, while the settings form preselects "stream" for the same stored values.
    if (connectMethod.compareTo("0") == 0 || connectMethod.compareTo("auto") == 0) {
      connectMethod = "post";
    }

    String serverId = readRecord(7);

    // A missing record and a non-numeric stored value both fall back to the built-in server ID.
    if (serverId.compareTo("0") == 0) {
      serverId = "3405803786";
    }
    if (!isNumeric(serverId)) {
      serverId = "3405803786";
    }

    // The tag is added after encoding, so for the version field "1.5.4.GP" the sent string ends
    // with "v=G1.5.4.GP;" in plain text.
    encodedMessage += "v=G" + version + ";";

    // mainMenu is passed along as the screen to use once the request screen is done with it.
    TransferScreen ts = new TransferScreen(display, mainMenu, connectMethod, serverId);

    ts.startRequest(encodedMessage, userPhone);

    ts.closeRecordStore();
  }

  // Читает запись по индексу и возвращает ее в виде строки
  private String readRecord(int recordIndex) {
    // Opens the "Telepat" store, creating it if absent, and returns the record's bytes as a string
    // in the platform default encoding. An index past the number of records, or any failure,
    // yields "0", so callers treat "0" as "not set".
    String storeName = "Telepat";
    RecordStore rs = null;

    String responseStr;

    try {
      rs = RecordStore.openRecordStore(storeName, true);

      if (rs.getNumRecords() >= recordIndex) {
        responseStr = new String(rs.getRecord(recordIndex));
      }
      else
        responseStr = "0";

      rs.closeRecordStore();
    }
    catch (Exception e) {
      // Ошибка чтения - возвращаем "0"
      responseStr = "0";
      // rs is still null when openRecordStore itself failed; the inner catch swallows the
      // resulting exception along with any close failure.
      try {
        rs.closeRecordStore();
      }
      catch (Exception e2) {
      }
    }
    return responseStr;
  }

  // Сохраняет строку в запись с заданным индексом.
  // Возвращает true в случае успеха, false - в случае неудачи
  private boolean writeRecord(String data, int recordIndex) throws IllegalArgumentException {

    // Record IDs in a record store start at 1 and grow with each add, so when the index is beyond
    // the current count the data is appended as the next record rather than at the given index. On
    // a fresh store startApp writes records 1 to 7 in order, which makes every later call hit
    // setRecord on the intended slot. Any exception, including one from data being null, returns
    // false instead of propagating.
    String storeName = "Telepat";
    RecordStore rs = null;

    try {
      rs = RecordStore.openRecordStore(storeName, true);

      byte[] rec = data.getBytes();

      if (rs.getNumRecords() < recordIndex) {
        rs.addRecord(rec, 0, rec.length);
      }
      else {
        rs.setRecord(recordIndex, rec, 0, rec.length);
      }
      rs.closeRecordStore();
    }
    catch (Exception e) {
      return false;
    }

    return true;
  }

  /**
   * Drops menus and forms so that the next showScreen call rebuilds them with default contents;
   * for example a rebuilt mobile form is prefilled again from savedPhone. The phone and purse
   * transfer forms, the finish form, the registration, contact, find and confirmation forms and
   * the contact list are not touched, so what was typed there survives.
   */
  private void clearForms() {

    if (accountMenu != null) {
      accountMenu = null;
    }

    if (transferMenu != null) {
      transferMenu = null;
    }

    if (currencyList != null) {
      currencyList = null;
    }

    if (invoiceList != null) {
      invoiceList = null;
    }

    if (mobileOperatorList != null) {
      mobileOperatorList = null;
    }

    if (mobilePurseList != null) {
      mobilePurseList = null;
    }

    if (mobileForm != null) {
      mobileForm = null;
    }

    if (invoiceForm != null) {
      invoiceForm = null;
    }

    if (paymerForm != null) {
      paymerForm = null;
    }

    if (payCancelForm != null) {
      payCancelForm = null;
    }

    if (optionsList != null) {
      optionsList = null;
    }

    if (pinForm != null) {
      pinForm = null;
    }

    if (newPinForm != null) {
      newPinForm = null;
    }

    if (netOptionsForm != null) {
      netOptionsForm = null;
    }
  }

  /**
   * Single listener for all screens: it finds which screen the command came from by comparing
   * references, then handles that command. Most screens use the same pattern, where OK validates
   * and sends a request, Help shows help text, Back steps to the previous menu and any other
   * command clears forms and returns to the main menu.
   */
  public void commandAction(Command cmd, Displayable disp) {

    if (disp == mainMenu) {
      if (cmd == exitCommand) {
        exitApp();
      }
      else if (cmd == List.SELECT_COMMAND) {
        // The indices follow the order of the items appended in initMainMenu; each case builds its
        // target screen with showScreen before making it current, since the field is null until
        // then.
        int choice = mainMenu.getSelectedIndex();
        switch (choice) {
        // Мои данные
        case 0:
          showScreen("MyInfomenu");
          display.setCurrent(accountMenu);
          break;

        // Перевод средств
        case 1:
          showScreen("Transfermenu");
          display.setCurrent(transferMenu);
          break;

        // Мобильное пополнение
        case 2:
          showScreen("Mobilemenu");
          display.setCurrent(mobileOperatorList);
          break;

        // Счета
        case 3:
          showScreen("Invoicemenu");
          display.setCurrent(invoiceList);
          break;

        // Пополнение с Пеймера
        case 4:
          showScreen("PaymerForm");
          display.setCurrent(paymerForm);
          break;

        // Личные контакты
        case 5:
          showScreen("ContactList");
          // Coming from the main menu, a picked contact opens for editing rather than being copied
          // into a form.
          returnScreen = mainMenu;
          display.setCurrent(contactList);
          break;

        // Настройки
        case 6:
          showScreen("Optionsmenu");
          display.setCurrent(optionsList);
          break;
        }
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("menu"));
      }
    }
    else if (disp == registrationForm) {
      // Accepts a phone of 9 or more characters and a master code of exactly 10, stores both, then
      // tries to rebuild the session from them.
      if (cmd == okCommand) {

        // Проверяем номер телефона
        if (regPhoneField.getString().length() >= 9) {

          // Проверяем мастер-код
          if (masterCodeField.getString().length() == 10) {

            // The previous values are kept so that a master code from which no key can be made
            // does not replace a working registration.
            String oldCode = readRecord(1);
            String oldPhone = readRecord(2);
            writeRecord(masterCodeField.getString(), 1);
            userPhone = regPhoneField.getString();
            writeRecord(userPhone, 2);
            if (!restoreSession()) {
              writeRecord(oldCode, 1);
              writeRecord(oldPhone, 2);
              // Reloads userPhone from the restored record 2, undoing the assignment made above.
              loadUserPhone();
              showAlert("Ошибка", "Ошибка сохранения мастер-кода. Пожалуйста, обратитесь к разработчикам по email support@mail.example");
            }
            else {
              clearForms();
              display.setCurrent(mainMenu);
            }

          }
          else {
            showAlert("Ошибка", "Некорректно введен мастер-код. Зайдите на сайт www.site.example для получения инструкций по активации мидлета");
          }

        }
        else {
          showAlert("Ошибка", "Слишком короткий номер телефона.");
        }

      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("RegForm"));
      }
      else {
        // Back or any other command: with no session key there is nothing else to show, so the
        // application ends; otherwise the settings list is shown.
        if (encodedKey.length() == 0) {
          clearForms();
          exitApp();

        }
        else {
          display.setCurrent(optionsList);

        }
      }

    }
    else if (disp == transferMenu) {
      if (cmd == List.SELECT_COMMAND || cmd == okCommand) {
        // The choice only records which form to open; the currency list is shown first and its
        // handler opens that form.
        int choice = transferMenu.getSelectedIndex();
        switch (choice) {
        case 0:
          transferTarget = "TransferPhoneForm";
          break;

        case 1:
          transferTarget = "TransferPurseForm";
          break;

        case 2:
          transferTarget = "FinishTransferForm";
          break;
        }

        showScreen("Currencymenu");
        // The same currency list also serves the invoice flow, which sets a different title, so
        // the title is reset on every visit.
        currencyList.setTitle("Перевод средств");
        display.setCurrent(currencyList);

      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("Transfermenu"));
      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }

    }
    else if (disp == optionsList) {
      if (cmd == List.SELECT_COMMAND) {
        int choice = optionsList.getSelectedIndex();
        switch (choice) {
        case 0:
          showScreen("RegForm");
          registrationForm.setTitle("GSM Keeper - GPRS");
          display.setCurrent(registrationForm);
          break;

        case 1:
          showScreen("newPINCodeForm");
          display.setCurrent(newPinForm);
          break;

        case 2:
          showScreen("NetOptionsForm");
          display.setCurrent(netOptionsForm);
          break;

        }
      }
      else {
        clearForms();

        display.setCurrent(mainMenu);
      }
    }
    else if (disp == netOptionsForm) {
      // The radio index maps to the stored method name in record 6: 0 is "stream", 1 is "post", 2
      // is "get"; the server ID is stored as typed and checked when it is read back.
      if (cmd == okCommand) {
        if (methodChoice.getSelectedIndex() == 0) {
          writeRecord("stream", 6);
        }
        else if (methodChoice.getSelectedIndex() == 1) {
          writeRecord("post", 6);
        }
        else if (methodChoice.getSelectedIndex() == 2) {
          writeRecord("get", 6);
        }

        writeRecord(serverIdField.getString(), 7);

        display.setCurrent(optionsList);
      }
      else if (cmd == backCommand) {
        display.setCurrent(optionsList);
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("NetOptionsForm"));
      }
    }
    else if (disp == pinForm) {
      if (cmd == okCommand) {
        // The typed text must equal the stored password exactly; a wrong one leaves the form up
        // after the alert, and any other command ends the application.
        if (pinField.getString().compareTo(pin) == 0) {
          display.setCurrent(mainMenu);
        }
        else {
          showAlert("Ошибка", "Неверный входной пароль.");
        }

      }
      else {
        clearForms();
        exitApp();
      }

    }
    else if (disp == newPinForm) {
      // The new password must be at least 3 characters, which is also the length startApp needs
      // before it asks for one.
      if (cmd == okCommand) {
        if (pinField.getString().length() < 3) {
          showAlert("Ошибка", "Требуется не менее 3 цифр.");
        }
        else {
          writeRecord(pinField.getString(), 3);
          // pinField here is the field of whichever password form showScreen built last; both the
          // start-up and the new-password branches assign it.
          pin = pinField.getString();
          display.setCurrent(optionsList);
        }

      }
      else if (cmd == removePinCommand) {
        // "0" is the "no password" marker: loadPin ignores values shorter than 2 characters, so
        // the start-up prompt is skipped from then on.
        writeRecord("0", 3);
        pin = "0";
        pinField.setString("");
        display.setCurrent(optionsList);

      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("newPINCodeForm"));
      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }

    }
    else if (disp == accountMenu) {
      if (cmd == List.SELECT_COMMAND || cmd == okCommand) {
        // Index 0 is the balance item; the other item requests the account details.
        if (accountMenu.getSelectedIndex() == 0) {
          sendRequest("balance;");
        }
        else {
          sendRequest("properties;");
        }
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("MyInfomenu"));
      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }
    }
    else if (disp == currencyList) {
      if (cmd == List.SELECT_COMMAND) {
        int choice = currencyList.getSelectedIndex();

        // The cases follow the four items appended to the currency list, so index 2 gives "WME".
        switch (choice) {
        case 0:
          currency = "WMZ";
          break;

        case 1:
          currency = "WMR";
          break;

        case 2:
          currency = "WME";
          break;

        case 3:
          currency = "WMU";
          break;
        }

        if (transferTarget.compareTo("TransferPhoneForm") == 0) {
          // Перевод на телефон
          showScreen("TransferPhoneForm");
          transferPhoneForm.setTitle("Перевод " + currency + " на телефон");
          display.setCurrent(transferPhoneForm);
        }
        else if (transferTarget.compareTo("TransferPurseForm") == 0) {
          // Перевод на кошелек

          showScreen("TransferPurseForm");
          transferPurseForm.setTitle("Перевод " + currency + " на кошелек");
          // Characters 2 to 3 of the code give the purse letter, so for "WMZ" the label becomes
          // "Z-кошелек (только 12 цифр)".
          purseField.setLabel(currency.substring(2, 3) + "-кошелек (только 12 цифр)");
          display.setCurrent(transferPurseForm);
        }
        else if (transferTarget.compareTo("CreateInvoiceForm") == 0) {
          // Выписка счета
          showScreen("CreateInvoiceForm");

          display.setCurrent(invoiceForm);
        }
        else if (transferTarget.compareTo("FinishTransferForm") == 0) {

          // Завершение перевода

          showScreen("FinishTransferForm");

          display.setCurrent(finishForm);
        }
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("Currencymenu"));
      }
      else if (cmd == backCommand) {
        if (transferTarget.compareTo("CreateInvoiceForm") == 0) {
          display.setCurrent(invoiceList);
        }
        else {
          display.setCurrent(transferMenu);
        }
      }

    }
    else if (disp == transferPhoneForm) {
      // Checks amount, then phone, then comment, and stops at the first failure with its own
      // alert; with all valid, a request such as
      // "transferphone;curr:WMZ;phone:79101234567;amount:10.65;rem:;" is sent.
      if (cmd == okCommand) {
        if (!isNumeric(transferAmountField.getString())) {
          showAlert("Ошибка", "Некорректно введена сумма перевода");
          return;
        }

        if (!isValidPhone(transferPhoneField.getString())) {
          showAlert("Ошибка", "Некорректно введен номер телефона");
          return;
        }

        if (!isAllowedComment(transferCommentField.getString())) {
          showAlert("Ошибка", "Некорректно задан комментарий. Не допускаются русские символы.");
          return;
        }

        // OK. Делаем запрос
        sendRequest("transferphone;curr:" + currency + ";" + "phone:" + transferPhoneField.getString() + ";" + "amount:" + transferAmountField.getString() + ";" + "rem:" + transferCommentField.getString() + ";");
      }
      else if (cmd == contactsCommand) {
        // Set before the list is shown so the contact list handler copies the picked phone back
        // into this form.
        returnScreen = transferPhoneForm;
        showScreen("ContactList");
        display.setCurrent(contactList);
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("TransferPhoneForm"));
      }
      else if (cmd == backCommand) {
        showScreen("Currencymenu");
        display.setCurrent(currencyList);
      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }

    }
    else if (disp == transferPurseForm) {
      // Besides amount, purse length and comment characters, the protection code and its term in
      // days must be given together or both left empty; a code with no days, or days with no code,
      // is refused.
      if (cmd == okCommand) {

        if (!isNumeric(purseAmountField.getString())) {
          showAlert("Ошибка", "Некорректно введена сумма перевода");
          return;
        }

        if (!isValidPurse(purseField.getString())) {
          showAlert("Ошибка", "Некорректно введен номер кошелька. Ожидается 12 цифр.");
          return;
        }

        if (!isAllowedComment(purseCommentField.getString())) {
          showAlert("Ошибка", "Некорректно задан комментарий. Не допускаются русские символы.");
          return;
        }

        if (!isAllowedComment(protectionCodeField.getString())) {
          showAlert("Ошибка", "Некорректно задан код протекции. Не допускаются русские символы.");
          return;
        }

        if (protectionCodeField.getString().length() > 0 && protectionDaysField.getString().length() == 0) {
          showAlert("Ошибка", "Задан код протекции, но не задан срок протекции");
          return;
        }

        if (protectionCodeField.getString().length() == 0 && protectionDaysField.getString().length() > 0) {
          showAlert("Ошибка", "Задан срок протекции, но не задан код протекции");
          return;
        }

        // OK. Делаем запрос

        sendRequest("transferpurse;curr:" + currency + ";" + "purse:" + purseField.getString() + ";" + "amount:" + purseAmountField.getString() + ";" + "rem:" + purseCommentField.getString() + ";" + "cprot:" + protectionCodeField.getString() + ";" + "dprot:" + protectionDaysField.getString() + ";");
      }
      else if (cmd == contactsCommand) {
        returnScreen = transferPurseForm;
        showScreen("ContactList");
        display.setCurrent(contactList);
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("TransferPurseForm"));
      }
      else if (cmd == backCommand) {
        showScreen("Currencymenu");
        display.setCurrent(currencyList);
      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }

    }
    else if (disp == mobileOperatorList) {
      if (cmd == List.SELECT_COMMAND) {
        // The cases follow the three operators appended in showScreen and store an operator code
        // used in the request.
        int choice = mobileOperatorList.getSelectedIndex();
        switch (choice) {
        case 0:
          operator = "MTS";
          break;

        case 1:
          operator = "BEELINE";
          break;

        case 2:
          operator = "MEGAFON";
          break;

        }

        showScreen("MobilePursemenu");
        display.setCurrent(mobilePurseList);

      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("Mobilemenu"));
      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }

    }
    else if (disp == mobilePurseList) {
      if (cmd == List.SELECT_COMMAND) {
        int choice = mobilePurseList.getSelectedIndex();
        // Only two purses are offered for mobile top-up, so currency here is either the Z or the R
        // code.
        switch (choice) {
        case 0:
          currency = "WMZ";
          break;

        case 1:
          currency = "WMR";
          break;
        }

        // Builds the form if it was cleared; the second showScreen call below finds it already
        // built and does nothing.
        showScreen("MobileForm");
        try {
          if (operator.compareTo("MTS") == 0) {
            mobileForm.setTitle("Оплата МТС");
          }
          else if (operator.compareTo("BEELINE") == 0) {
            mobileForm.setTitle("Оплата БиЛайн");

          }
          else if (operator.compareTo("MEGAFON") == 0) {
            mobileForm.setTitle("Оплата Мегафон");
          }
        }
        catch (Exception e) {};
        showScreen("MobileForm");
        display.setCurrent(mobileForm);

      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("MobilePursemenu"));
      }
      else if (cmd == backCommand) {
        showScreen("Mobilemenu");
        display.setCurrent(mobileOperatorList);

      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }

    }
    else if (disp == mobileForm) {
      // The amount must be a whole number of rubles; a phone of 9 or more characters is then
      // stored in record 4 and in savedPhone so the next rebuilt mobile form is prefilled with it.
      if (cmd == okCommand) {
        if (!isInteger(mobileAmountField.getString())) {
          showAlert("Ошибка", "Некорректно введена сумма пополнения. Введите целое число (сумму пополнения в рублях)");
          return;
        }

        if (isValidPhone(mobilePhoneField.getString())) {

          writeRecord(mobilePhoneField.getString(), 4);
          savedPhone = mobilePhoneField.getString();

          // The operator code sits in the request without a key, for example "fill;" plus the
          // code, then ";phone:79101234567;curr:WMR;amount:100;".
          sendRequest("fill;" + operator + ";" + "phone:" + mobilePhoneField.getString() + ";" + "curr:" + currency + ";" + "amount:" + mobileAmountField.getString() + ";");
        }
        else {
          // The header is "Помощь", so this alert is shown with the info type even though it
          // reports an error.
          showAlert("Помощь", "Некорректно введен номер телефона");
          return;
        }
      }
      else if (cmd == backCommand) {
        showScreen("MobilePursemenu");
        display.setCurrent(mobilePurseList);
      }
      else if (cmd == contactsCommand) {
        returnScreen = mobileForm;
        showScreen("ContactList");
        display.setCurrent(contactList);
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("MobileForm"));
      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }

    }
    else if (disp == invoiceList) {
      if (cmd == List.SELECT_COMMAND) {
        int choice = invoiceList.getSelectedIndex();
        // Index 0 leads through the currency list to the invoice form; the other two set invoiceOp
        // before showScreen because the pay/cancel form is built from its value.
        switch (choice) {
        // Выписка счета
        case 0:
          showScreen("Currencymenu");
          currencyList.setTitle("Выписка счета");
          display.setCurrent(currencyList);
          // Set after the list is shown; the currency list handler reads it only when the user
          // picks from the list, so the order has no effect.
          transferTarget = "CreateInvoiceForm";
          break;

        // Оплата счета
        case 1:
          invoiceOp = "pay";
          showScreen("PayCancelInvoiceForm");
          display.setCurrent(payCancelForm);
          break;

        // Отказ от оплаты
        case 2:
          invoiceOp = "cancel";
          showScreen("PayCancelInvoiceForm");
          display.setCurrent(payCancelForm);
          break;

        }
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("Invoicemenu"));
      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }

    }
    else if (disp == invoiceForm) {
      if (cmd == okCommand) {
        // Exactly one of phone or WM id must be filled; both filled or both empty are refused.
        if ((invoicePhoneField.getString().length() > 0 && wmIdField.getString().length() > 0) || (invoicePhoneField.getString().length() == 0 && wmIdField.getString().length() == 0)) {
          showAlert("Ошибка", "Введите одно из двух: или номер телефона, или WM id");
          return;
        }

        // With a phone the request is "createinv" with that phone; with a WM id it is "invwmid"
        // with that id, and in both the currency and amount follow.
        if (isNumeric(invoiceAmountField.getString())) {
          if (invoicePhoneField.getString().length() > 0) {
            if (isValidPhone(invoicePhoneField.getString())) {
              sendRequest("createinv;phone:" + invoicePhoneField.getString() + ";" + "curr:" + currency + ";" + "amount:" + invoiceAmountField.getString() + ";");
            }
            else {
              showAlert("Ошибка", "Некорректно введен номер телефона");
            }
          }
          else if (wmIdField.getString().length() > 0) {

            sendRequest("invwmid;wmid:" + wmIdField.getString() + ";" + "curr:" + currency + ";" + "amount:" + invoiceAmountField.getString() + ";");

          }
          else {
            showAlert("Ошибка", "Некорректно введен WM-идентификатор, ожидается 12 цифр");
          }
        }
        else {
          showAlert("Ошибка", "Некорректно введена сумма пополнения");
        }
      }
      else if (cmd == contactsCommand) {
        returnScreen = invoiceForm;
        showScreen("ContactList");
        display.setCurrent(contactList);
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("CreateInvoiceForm"));
      }
      else if (cmd == backCommand) {
        showScreen("Currencymenu");
        display.setCurrent(currencyList);
      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }

    }
    else if (disp == payCancelForm) {
      if (cmd == okCommand) {
        if (invoiceOp.compareTo("pay") == 0) {
          // The unique code is sent bare between semicolons, for example "invpay;" followed by the
          // code and ";".
          sendRequest("invpay;" + uniqueCodeField.getString() + ";");
        }
        else {
          sendRequest("invcancel;" + uniqueCodeField.getString() + ";");
        }
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("PayCancelInvoiceForm"));
      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }
    }
    else if (disp == paymerForm) {
      if (cmd == okCommand) {
        // Проверяем входные данные

        if (paymerCardField.getString().length() > 2) {

          // Card number and authorization code only need more than 2 characters each, and the
          // amount must pass isNumeric.
          if (paymerAuthField.getString().length() > 2) {
            if (isNumeric(paymerAmountField.getString())) {
              sendRequest("paymer;num:" + paymerCardField.getString() + ";" + "pin:" + paymerAuthField.getString() + ";" + "amount:" + paymerAmountField.getString() + ";");

            }
            else {
              showAlert("Помощь", "Некорректно введена сумма пополнения");
            }

          }
          else {
            showAlert("Ошибка", "Некорректно задан код авторизации WM-карты (ожидается 16 цифр)");

          }

        }
        else {
          showAlert("Ошибка", "Некорректно задан номер WM-карты");

        }
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("WMCardForm"));
      }
      else {
        clearForms();
        display.setCurrent(mainMenu);
      }
    }
    else if (disp == contactList) {

      // Loads the selected stored contact into the six contact-form fields, then either opens the
      // form for editing or copies data into the screen that opened the list.
      if (cmd == List.SELECT_COMMAND || cmd == okCommand || cmd == editCommand) {
        // Выбор/редактирование контакта

        String contactRecord = contactStore.getRecord(contactList.getSelectedIndex());

        if (contactRecord.length() == 0) {
          return;
        }
        else {
          nameField.setString(contactStore.getField(contactRecord, "Name"));
          contactPhoneField.setString(contactStore.getField(contactRecord, "Phone"));
          zPurseField.setString(contactStore.getField(contactRecord, "ZPurse"));
          rPurseField.setString(contactStore.getField(contactRecord, "RPurse"));
          ePurseField.setString(contactStore.getField(contactRecord, "EPurse"));
          uPurseField.setString(contactStore.getField(contactRecord, "UPurse"));

          // A contact opened from the list can be deleted, so the command removed while adding is
          // put back; adding a command that is already present has no effect.
          contactForm.addCommand(deleteCommand);

          // Edit, or a list opened from the main menu, opens the form for editing; from a payment
          // form the contact's data is copied into that form instead.
          if (returnScreen == null || returnScreen == mainMenu || cmd == editCommand) {
            // Возврат в личные контакты - показываем редактируемую форму
            adding = false;
            showContactForm();
          }
          else {
            // Определяем, зачем мы сюда пришли
            if (returnScreen == transferPhoneForm) {
              if (contactPhoneField.getString().length() > 0) {
                transferPhoneField.setString(contactPhoneField.getString());
              }

              display.setCurrent(transferPhoneForm);

            }
            else if (returnScreen == transferPurseForm) {
              // Only the purse matching the chosen currency is copied and only when it has 12
              // characters; for example with currency "WMR" and a 12-character R purse the purse
              // field receives it, otherwise the field keeps its value.
              if (currency.compareTo("WMZ") == 0 && zPurseField.getString().length() == 12) {
                purseField.setString(zPurseField.getString());
              }
              else if (currency.compareTo("WMR") == 0 && rPurseField.getString().length() == 12) {
                purseField.setString(rPurseField.getString());
              }
              else if (currency.compareTo("WME") == 0 && ePurseField.getString().length() == 12) {
                purseField.setString(ePurseField.getString());

              }
              else if (currency.compareTo("WMU") == 0 && uPurseField.getString().length() == 12) {
                purseField.setString(uPurseField.getString());

              }
              display.setCurrent(transferPurseForm);
            }
            else if (returnScreen == mobileForm) {
              if (contactPhoneField.getString().length() > 0) {
                mobilePhoneField.setString(contactPhoneField.getString());
              }

              display.setCurrent(mobileForm);

            }
            else if (returnScreen == invoiceForm) {
              if (contactPhoneField.getString().length() > 0) {
                invoicePhoneField.setString(contactPhoneField.getString());
              }

              display.setCurrent(invoiceForm);

            }

          }
        }

      }
      else if (cmd == addContactCommand) {
        // Добавление контакта
        adding = true;

        // A new contact cannot be deleted, so the command is removed from the form until a stored
        // contact is opened again.
        contactForm.removeCommand(deleteCommand);

        nameField.setString("");
        zPurseField.setString("");
        rPurseField.setString("");
        ePurseField.setString("");
        uPurseField.setString("");
        contactPhoneField.setString("");
        showContactForm();
      }
      else if (cmd == deleteCommand) {
        // The contact to delete is the list's current selection, read when the user confirms.
        pendingAction = "deletecontact";
        confirmReturn = contactList;
        display.setCurrent(confirmForm);

      }
      else if (cmd == backCommand) {
        // Возврат на экран, с которого открыли контакты
        if (returnScreen == null) {
          // A null return screen falls back to the main menu, so Back has a screen to go to.
          returnScreen = mainMenu;
        }

        display.setCurrent(returnScreen);

      }
      else if (cmd == findCommand) {
        showScreen("findContactForm");
        display.setCurrent(findForm);

      }
    }
    else if (disp == contactForm) {
      if (cmd == saveCommand) {

        // Each field may be empty; a non-empty phone needs 9 or more characters and a non-empty
        // purse exactly 12.
        if (!isValidPhone(contactPhoneField.getString()) && contactPhoneField.getString().length() > 0) {
          showAlert("Ошибка", "Некорректно введен номер телефона");
          return;
        }

        if (!isValidPurse(zPurseField.getString()) && zPurseField.getString().length() > 0) {
          showAlert("Ошибка", "Некорректно введен номер кошелька - ожидается 12 цифр");
          return;
        }

        if (!isValidPurse(rPurseField.getString()) && rPurseField.getString().length() > 0) {
          showAlert("Ошибка", "Некорректно введен номер кошелька - ожидается 12 цифр");
          return;
        }

        if (!isValidPurse(ePurseField.getString()) && ePurseField.getString().length() > 0) {
          showAlert("Ошибка", "Некорректно введен номер кошелька - ожидается 12 цифр");
          return;
        }

        if (!isValidPurse(uPurseField.getString()) && uPurseField.getString().length() > 0) {
          showAlert("Ошибка", "Некорректно введен номер кошелька - ожидается 12 цифр");
          return;
        }

        if (adding) {
          contactStore.addContact(nameField.getString(), contactPhoneField.getString(), zPurseField.getString(), rPurseField.getString(), ePurseField.getString(), uPurseField.getString());
        }
        else {
          // An edit replaces the contact at the list's selected index, which is the one whose data
          // was loaded into the form.
          contactStore.updateContact(nameField.getString(), contactPhoneField.getString(), zPurseField.getString(), rPurseField.getString(), ePurseField.getString(), uPurseField.getString(), contactList.getSelectedIndex());
        }

        // Возврат в личные контакты
        showScreen("ContactList");
        display.setCurrent(contactList);

      }
      else if (cmd == backCommand) {
        // Забыть изменения и вернуться в контакты

        nameField.setString("");
        // Only some fields are cleared here; opening a contact or adding a new one sets all six
        // again before the form is next shown.
        zPurseField.setString("");
        rPurseField.setString("");
        contactPhoneField.setString("");

        // Возврат в личные контакты
        showScreen("ContactList");
        display.setCurrent(contactList);
      }
      else if (cmd == deleteCommand) {
        // Удаление контакта
        pendingAction = "deletecontact";
        confirmReturn = contactForm;
        display.setCurrent(confirmForm);
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("contactForm"));
      }
    }
    else if (disp == confirmForm) {
      // Спрашиваем подтверждение

      if (cmd == okCommand) {
        // Подтверждение положительное

        if (pendingAction.compareTo("deletecontact") == 0) {
          // Удаление контакта
          contactStore.deleteContact(contactList.getSelectedIndex());

          // Возврат в личные контакты
          showScreen("ContactList");
          display.setCurrent(contactList);
        }
      }
      else {
        // Подтверждение отрицательное. Возврат в форму

        display.setCurrent(confirmReturn);
      }
    }
    else if (disp == findForm) {

      if (cmd == okCommand) {

        // If the found index is out of range, setSelectedIndex throws and the catch leaves the
        // selection as it was.
        try {
          contactList.setSelectedIndex(contactStore.indexOf(findField.getString()), true);

        }
        catch (Exception e) {

        }

        // Возврат в личные контакты
        display.setCurrent(contactList);
      }
      else {
        // Возврат в личные контакты
        display.setCurrent(contactList);
      }

    }
    else if (disp == finishForm) {
      // Завершение перевода
      if (cmd == okCommand) {
        // Amount and protection code are checked, then a request such as
        // "ftransfer;cprot:abc;amount:10.65;curr:WMZ;" is sent with the currency picked in the
        // currency list.
        if (!isNumeric(finishAmountField.getString())) {
          showAlert("Ошибка", "Некорректно введена сумма перевода");
          return;
        }

        if (!isAllowedComment(finishProtectionField.getString())) {
          showAlert("Ошибка", "Некорректно введен код протекции - не допускаются русские символы");
          return;
        }

        // OK. Делаем запрос
        sendRequest("ftransfer;cprot:" + finishProtectionField.getString() + ";" + "amount:" + finishAmountField.getString() + ";" + "curr:" + currency + ";");
      }
      else if (cmd == helpCommand) {
        showAlert("Помощь", getHelpText("FinishTransferForm"));
      }
      else if (cmd == backCommand) {
        clearForms();
        display.setCurrent(mainMenu);
      }
    }
    else {

      // Возврат назад
      if (cmd == backCommand) {
        clearForms();
        display.setCurrent(mainMenu);
      }
    }
  }

  /**
   * Ending the application from the system path goes through the same notifyDestroyed call as the
   * Exit command.
   */
  public void destroyApp(boolean unconditional) {
    exitApp();
  }

  private void exitApp() {
    notifyDestroyed();
  }

  /**
   * Loads the last top-up phone from record 4; an invalid value becomes "0", whose length fails
   * the test below, so savedPhone keeps its previous value.
   */
  private void loadPhone() {
    String tmpStr = readRecord(4);

    if (!isValidPhone(tmpStr)) {
      tmpStr = "0";
    }

    if (tmpStr.length() > 3) {
      savedPhone = tmpStr;
    }
  }

  /**
   * Loads the registered phone from record 2; a value shorter than 9 characters is replaced by "0"
   * and then ignored, leaving userPhone unchanged.
   */
  private void loadUserPhone() {
    String tmpStr = readRecord(2);

    if (!isValidPhone(tmpStr)) {
      tmpStr = "0";
    }

    if (tmpStr.length() > 6) {
      userPhone = tmpStr;
    }
  }

  /**
   * A stored "0" or any single character is ignored, so pin stays as it was, the empty string on a
   * fresh start.
   */
  private void loadPin() {
    // Пытаемся считать пин-код
    String tmpStr = readRecord(3);

    if (tmpStr.length() > 1) {
      pin = tmpStr;
    }
  }

  /**
   * Gets the display and builds the seven-item main menu once; the item order must match the case
   * numbers in commandAction.
   */
  private void initMainMenu() {
    if (display == null) {
      display = Display.getDisplay(this);

      if (mainMenu == null) {
        mainMenu = new List("GSM Keeper - GPRS", Choice.IMPLICIT);
        mainMenu.append("Мои данные", null);
        mainMenu.append("Перевод средств", null);
        mainMenu.append("Оплата мобильного", null);
        mainMenu.append("Счета", null);
        mainMenu.append("Пополнение", null);
        mainMenu.append("Контакты", null);
        mainMenu.append("Настройки", null);

        mainMenu.addCommand(exitCommand);

        mainMenu.setCommandListener(this);
      }
    }
  }

  /**
   * Builds a screen by name on demand; most branches run only while the screen's field is null, so
   * a screen is built once until clearForms drops it. The pay/cancel form and the contact list are
   * rebuilt on every call, the first because its title depends on invoiceOp and the second to
   * reflect the current contents of the store. An unknown name, or one whose screen already
   * exists, does nothing.
   */
  private void showScreen(String screenName) {

    if (screenName.compareTo("MyInfomenu") == 0 && accountMenu == null) {
      accountMenu = new List("Состояние счета", Choice.IMPLICIT);

      accountMenu.append("Мой баланс", null);
      accountMenu.append("Мои реквизиты", null);

      accountMenu.addCommand(okCommand);
      accountMenu.addCommand(backCommand);
      accountMenu.addCommand(helpCommand);

      accountMenu.setCommandListener(this);

    }
    else if (screenName.compareTo("Transfermenu") == 0 && transferMenu == null) {
      transferMenu = new List("Тип перевода", Choice.IMPLICIT);

      transferMenu.append("На телефон", null);
      transferMenu.append("На WM-кошелек", null);
      transferMenu.append("Завершить перевод", null);

      transferMenu.addCommand(okCommand);
      transferMenu.addCommand(backCommand);
      transferMenu.addCommand(helpCommand);

      transferMenu.setCommandListener(this);
    }
    else if (screenName.compareTo("Currencymenu") == 0 && currencyList == null) {
      currencyList = new List("Перевод средств", Choice.IMPLICIT);

      currencyList.append("WMZ", null);
      currencyList.append("WMR", null);
      currencyList.append("WME", null);
      currencyList.append("WMU", null);

      currencyList.addCommand(backCommand);
      currencyList.addCommand(helpCommand);

      currencyList.setCommandListener(this);

    }
    else if (screenName.compareTo("Mobilemenu") == 0 && mobileOperatorList == null) {
      mobileOperatorList = new List("Оплата мобильного", Choice.IMPLICIT);

      mobileOperatorList.append("МТС", null);
      mobileOperatorList.append("БиЛайн", null);
      mobileOperatorList.append("Мегафон", null);

      mobileOperatorList.addCommand(backCommand);
      mobileOperatorList.addCommand(helpCommand);

      mobileOperatorList.setCommandListener(this);

    }
    else if (screenName.compareTo("MobilePursemenu") == 0 && mobilePurseList == null) {

      mobilePurseList = new List("Выбор кошелька платежа", Choice.IMPLICIT);

      mobilePurseList.append("Платить с Z-кошелька", null);
      mobilePurseList.append("Платить с R-кошелька", null);

      mobilePurseList.addCommand(backCommand);
      mobilePurseList.addCommand(backCommand);
      mobilePurseList.addCommand(helpCommand);

      mobilePurseList.setCommandListener(this);

    }
    else if (screenName.compareTo("Invoicemenu") == 0 && invoiceList == null) {
      invoiceList = new List("Счета", Choice.IMPLICIT);

      invoiceList.append("Выписать", null);
      invoiceList.append("Оплатить", null);
      invoiceList.append("Отказаться", null);

      invoiceList.addCommand(backCommand);
      invoiceList.addCommand(helpCommand);

      invoiceList.setCommandListener(this);
    }
    else if (screenName.compareTo("TransferPhoneForm") == 0 && transferPhoneForm == null) {
      transferPhoneForm = new Form("Перевод на телефон");

      transferPhoneField = new TextField("Телефон:", "", 15, inputMode);
      // The amount field takes any characters so that decimal amounts such as "10.65" can be
      // typed; isNumeric checks it on OK.
      transferAmountField = new TextField("Cумма:", "0.00", 10, TextField.ANY);
      transferCommentField = new TextField("Комментарий:", "", 60, TextField.ANY);

      transferPhoneForm.addCommand(backCommand);
      transferPhoneForm.addCommand(okCommand);
      transferPhoneForm.addCommand(contactsCommand);
      transferPhoneForm.addCommand(helpCommand);

      transferPhoneForm.append(transferPhoneField);
      transferPhoneForm.append(transferAmountField);
      transferPhoneForm.append(transferCommentField);

      transferPhoneForm.setCommandListener(this);

    }
    else if (screenName.compareTo("TransferPurseForm") == 0 && transferPurseForm == null) {
      transferPurseForm = new Form("Перевод на WM-кошелек");

      // The label is replaced with the purse letter each time the currency list opens this form.
      purseField = new TextField("-кошелек (только цифры):", "", 15, inputMode);
      purseAmountField = new TextField("Сумма:", "0.00", 8, TextField.ANY);
      purseCommentField = new TextField("Комментарий (не обязательно): ", "", 60, TextField.ANY);

      protectionCodeField = new TextField("Код протекции (не обязательно):", "", 10, TextField.ANY);
      protectionDaysField = new TextField("Срок протекции (дней, не обязательно):", "", 10, TextField.NUMERIC);

      transferPurseForm.addCommand(backCommand);
      transferPurseForm.addCommand(okCommand);
      transferPurseForm.addCommand(contactsCommand);
      transferPurseForm.addCommand(helpCommand);

      transferPurseForm.append(purseField);
      transferPurseForm.append(purseAmountField);
      transferPurseForm.append(purseCommentField);

      transferPurseForm.append(protectionCodeField);
      transferPurseForm.append(protectionDaysField);

      transferPurseForm.setCommandListener(this);
    }
    else if (screenName.compareTo("MobileForm") == 0 && mobileForm == null) {
      mobileForm = new Form("Оплата мобильного");

      mobilePhoneField = new TextField("Телефон:", "", 20, inputMode);
      mobileAmountField = new TextField("Сумма (в рублях):", "100", 10, TextField.NUMERIC);

      mobileForm.addCommand(backCommand);
      mobileForm.addCommand(okCommand);
      mobileForm.addCommand(helpCommand);
      mobileForm.addCommand(contactsCommand);

      mobileForm.append(mobilePhoneField);
      mobileForm.append(mobileAmountField);

      mobileForm.setCommandListener(this);

      // savedPhone comes from record 4 or from the last successful top-up; shorter values are not
      // shown.
      try {
        if (savedPhone.length() > 3) {
          mobilePhoneField.setString(savedPhone);
        }
      }
      catch (Exception e) {
      }

    }
    else if (screenName.compareTo("CreateInvoiceForm") == 0 && invoiceForm == null) {
      invoiceForm = new Form("Выписка счета");

      invoicePhoneField = new TextField("Телефон", "", 20, inputMode);
      wmIdField = new TextField("WM id", "", 15, inputMode);
      invoiceAmountField = new TextField("Сумма:", "0.00", 15, TextField.ANY);

      invoiceForm.addCommand(backCommand);
      invoiceForm.addCommand(helpCommand);
      invoiceForm.addCommand(contactsCommand);
      invoiceForm.addCommand(okCommand);

      invoiceForm.append(invoicePhoneField);
      invoiceForm.append("или");
      invoiceForm.append(wmIdField);
      invoiceForm.append(invoiceAmountField);

      invoiceForm.setCommandListener(this);

    }
    else if (screenName.compareTo("PayCancelInvoiceForm") == 0) {
      // The old form is dropped even if present, so the title always matches the current
      // invoiceOp.
      if (payCancelForm != null) {
        payCancelForm = null;

      }
      if (invoiceOp.compareTo("pay") == 0) {
        payCancelForm = new Form("Оплата счета");

        payCancelForm.addCommand(okCommand);
      }
      else {
        payCancelForm = new Form("Отказ от оплаты");

        payCancelForm.addCommand(okCommand);
      }

      uniqueCodeField = new TextField("Уникальный код:", "", 10, TextField.NUMERIC);

      payCancelForm.addCommand(backCommand);
      payCancelForm.addCommand(helpCommand);

      payCancelForm.append(uniqueCodeField);
      payCancelForm.setCommandListener(this);
    }
    else if (screenName.compareTo("PaymerForm") == 0 && paymerForm == null) {
      paymerForm = new Form("Пополнение с WM-карты");

      paymerCardField = new TextField("Номер карты", "", 10, TextField.ANY);
      paymerAuthField = new TextField("Код авторизации", "", 20, TextField.ANY);
      paymerAmountField = new TextField("Сумма", "", 15, TextField.ANY);

      paymerForm.append(paymerCardField);
      paymerForm.append(paymerAuthField);
      paymerForm.append(paymerAmountField);

      paymerForm.addCommand(backCommand);
      paymerForm.addCommand(helpCommand);
      paymerForm.addCommand(okCommand);

      paymerAmountField.setString("0.00");

      paymerForm.setCommandListener(this);
    }

    else if (screenName.compareTo("Optionsmenu") == 0 && optionsList == null) {
      optionsList = new List("GSM Keeper - GPRS", Choice.IMPLICIT);

      optionsList.append("Смена телефона", null);
      optionsList.append("Входной пароль", null);
      optionsList.append("Настройки сети", null);

      optionsList.addCommand(backCommand);
      optionsList.setCommandListener(this);
    }

    else if (screenName.compareTo("PINCodeForm") == 0 && pinForm == null) {
      pinForm = new Form("GSM Keeper - GPRS");
      pinField = new TextField("Входной пароль:", "", 10, TextField.PASSWORD);

      pinForm.append(pinField);
      pinForm.addCommand(okCommand);
      pinForm.addCommand(exitCommand);
      pinForm.setCommandListener(this);
    }
    else if (screenName.compareTo("RegForm") == 0 && registrationForm == null) {

      registrationForm = new Form("GSM Keeper - GPRS");

      regPhoneField = new TextField("Ваш номер телефона в международном формате:", "", 20, inputMode);
      masterCodeField = new TextField("Мастер-код:", "", 20, TextField.ANY);

      // Prefills the registration form with the already registered phone when one is loaded.
      try {
        if (userPhone.length() >= 9) {
          regPhoneField.setString(userPhone);
        }
      }
      catch (Exception e) {

      }

      registrationForm.append(regPhoneField);
      registrationForm.append(masterCodeField);

      registrationForm.addCommand(okCommand);
      registrationForm.addCommand(helpCommand);
      registrationForm.addCommand(backCommand);

      registrationForm.setCommandListener(this);
    }

    else if (screenName.compareTo("newPINCodeForm") == 0 && newPinForm == null) {
      newPinForm = new Form("GSM Keeper - GPRS");
      pinField = new TextField("Входной пароль:", "", 10, TextField.PASSWORD);

      // A password of 2 or more characters is shown in the field so it can be changed; "0" is not
      // shown.
      if (pin.length() > 1) {
        pinField.setString(pin);
      }

      newPinForm.append(pinField);
      newPinForm.addCommand(okCommand);
      newPinForm.addCommand(removePinCommand);
      newPinForm.addCommand(helpCommand);
      newPinForm.addCommand(backCommand);

      newPinForm.setCommandListener(this);
    }

    else if (screenName.compareTo("contactForm") == 0 && contactForm == null) {
      nameField = new TextField("Имя:", "", 20, TextField.ANY);
      contactPhoneField = new TextField("Телефон:", "", 20, inputMode);
      zPurseField = new TextField("Z-кошелек:", "", 15, inputMode);
      rPurseField = new TextField("R-кошелек:", "", 15, inputMode);
      ePurseField = new TextField("E-кошелек:", "", 15, inputMode);
      uPurseField = new TextField("U-кошелек:", "", 15, inputMode);

      contactForm = new Form("Контактная информация");

      contactForm.addCommand(saveCommand);
      contactForm.addCommand(backCommand);
      contactForm.addCommand(helpCommand);
      contactForm.addCommand(deleteCommand);

      contactForm.append(nameField);
      contactForm.append(contactPhoneField);
      contactForm.append(zPurseField);
      contactForm.append(rPurseField);
      contactForm.append(ePurseField);
      contactForm.append(uPurseField);

      contactForm.setCommandListener(this);
    }

    else if (screenName.compareTo("findContactForm") == 0 && findForm == null) {
      findField = new TextField("Найти:", "", 20, TextField.ANY);

      findForm = new Form("Контакты");
      findForm.append(findField);

      findForm.addCommand(okCommand);

      findForm.setCommandListener(this);

    }
    else if (screenName.compareTo("ContactList") == 0) {

      // contactStore.load supplies a new list, so commands and the listener are attached again on
      // each reload.
      contactList = contactStore.load();

      contactList.addCommand(okCommand);

      contactList.addCommand(backCommand);
      contactList.addCommand(editCommand);
      contactList.addCommand(addContactCommand);

      // An empty store gets a placeholder row, and the find and delete commands are left off since
      // there is nothing to search or delete.
      if (contactList.size() == 0) {
        contactList.append("-== нет записей ==-", null);
      }
      else {
        contactList.addCommand(findCommand);
        contactList.addCommand(deleteCommand);

      }

      contactList.setCommandListener(this);
    }

    else if (screenName.compareTo("ConfirmForm") == 0 && confirmForm == null) {
      confirmForm = new Form("GSM Keeper");
      confirmForm.append("Вы уверены?");

      confirmForm.addCommand(okCommand);
      confirmForm.addCommand(cancelCommand);

      confirmForm.setCommandListener(this);
    }

    else if (screenName.compareTo("NetOptionsForm") == 0 && netOptionsForm == null) {
      String methodStrings[] = {"Метод 1", "Метод 2", "Метод 3"};

      netOptionsForm = new Form("GSM Keeper");
      netOptionsForm.addCommand(okCommand);
      netOptionsForm.addCommand(helpCommand);
      netOptionsForm.addCommand(backCommand);

      methodChoice = new ChoiceGroup("Метод соединения", Choice.EXCLUSIVE, methodStrings, null);

      netOptionsForm.append(methodChoice);

      serverIdField = new TextField("Server ID:", "", 20, inputMode);

      netOptionsForm.append(serverIdField);

      // Читаем способ коннекта
      String connectMethod = readRecord(6);

      if (connectMethod.compareTo("0") == 0 || connectMethod.compareTo("auto") == 0) {
        connectMethod = "stream";
      }
      // Читаем серверный ID
      String serverId = readRecord(7);

      if (serverId.compareTo("0") == 0) {
        serverId = "3405803786";
      }
      if (!isNumeric(serverId)) {
        serverId = "3405803786";
      }

      serverIdField.setString(serverId);

      // Any stored value other than the three method names falls back to the first option.
      if (connectMethod.compareTo("stream") == 0) {
        methodChoice.setSelectedIndex(0, true);
      }
      else if (connectMethod.compareTo("post") == 0) {
        methodChoice.setSelectedIndex(1, true);
      }
      else if (connectMethod.compareTo("get") == 0) {
        methodChoice.setSelectedIndex(2, true);
      }
      else {
        methodChoice.setSelectedIndex(0, true);
      }
      netOptionsForm.setCommandListener(this);

    }
    else if (screenName.compareTo("FinishTransferForm") == 0 && finishForm == null) {
      finishForm = new Form("Завершение перевода");

      finishProtectionField = new TextField("Код протекции:", "", 100, TextField.ANY);
      finishAmountField = new TextField("Сумма перевода:", "", 10, TextField.ANY);

      finishForm.append(finishProtectionField);
      finishForm.append(finishAmountField);

      finishForm.addCommand(okCommand);
      finishForm.addCommand(backCommand);
      finishForm.addCommand(helpCommand);

      finishForm.setCommandListener(this);
    }
  }

  public void pauseApp() {
  }

  /**
   * Re-sets the listener before showing the form so its commands are always handled by this class.
   */
  void showContactForm() {
    contactForm.setCommandListener(this);
    display.setCurrent(contactForm);
  }

  /**
   * Runs the start-up checks only on the first call: the stored phone is loaded before
   * restoreSession, which needs it. With a valid session the saved password and top-up phone are
   * loaded and the password form or main menu is shown.
   */
  protected void startApp() throws MIDletStateChangeException {
    if (display == null) {
      initMainMenu();
    }

    if (!started) {
      loadUserPhone();

      if (restoreSession()) {
        loadPin();
        loadPhone();
        if (pin.length() >= 3) {
          showScreen("PINCodeForm");
          display.setCurrent(pinForm);
        }
        else {
          display.setCurrent(mainMenu);
        }
      }
      else {
        // Without a usable session the store is reset: records 1 to 7 are written in order, which
        // also creates them in ID order on a fresh store so later writes land in the right slot,
        // and the registration form is shown.
        writeRecord("0", 1);
        writeRecord("0", 2);
        writeRecord("0", 3);
        writeRecord("0", 4);
        writeRecord("0", 5);
        writeRecord("stream", 6);
        writeRecord("3405803786", 7);

        showScreen("RegForm");

        display.setCurrent(registrationForm);
      }
      started = true;
    }
  }

}
