/*
 * Drives the MIDlet in a headless emulator with in-memory record stores, as a user pressing soft
 * keys would. Each test gets a fresh MIDlet from start, and end destroys it if it is still
 * running. Helpers first wait on the display's serial queue so they see the screen after every
 * queued change, then fire a command through that screen's own listener, pick list rows, type into
 * text boxes, or read a note back. A saved note is checked as a record store named after the note,
 * whose record 1 holds the text as one UTF string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MiniPadRus in MicroEmulator, headless, with its notes in memory, and presses the soft keys
 * a user sees.
 */
public class MiniPadRusTest {
  /**
   * Taken from the bridge once the launch returns; end uses it to tell whether the MIDlet is still
   * running.
   */
  private MiniPadRus midlet;

  @Before
  public void start() {
    // The last argument names the MIDlet class to start, and after this call it is the bridge's
    // current MIDlet.
    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MiniPadRus"});
    midlet = (MiniPadRus) MIDletBridge.getCurrentMIDlet();
  }

  @After
  public void end() throws Exception {
    // After an exit the MIDlet has no context (see exitEndsTheMidlet), so this check avoids
    // destroying it a second time.
    if (MIDletBridge.getMIDletContext(midlet) != null) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
  }

  /** The screen shown once the host has carried out every change asked of it. */
  private Displayable shown() throws Exception {
    // callSerially runs the Runnable only after display work queued before it, so a counted-down
    // latch means earlier screen changes have landed; the 5-second bound fails the test instead of
    // hanging it.
    final CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(midlet).callSerially(new Runnable() { public void run() { done.countDown(); } });
    assertTrue(done.await(5, TimeUnit.SECONDS));
    return Display.getDisplay(midlet).getCurrent();
  }

  /** Asks the host for the shown screen's commands or for the listener its soft keys go to. */
  private Object screen(String method) throws Exception {
    // These two methods are not public on Displayable, hence the reflective lookup and
    // setAccessible.
    Method m = Displayable.class.getDeclaredMethod(method);
    m.setAccessible(true);
    return m.invoke(shown());
  }

  private String labels() throws Exception {
    String s = "";
    // Labels are joined in the order the screen holds them, each followed by ';', e.g. "A;B;",
    // which is the form the assertions compare.
    for (Object c : (Vector<?>) screen("getCommands")) s += ((Command) c).getLabel() + ";";
    return s;
  }

  private void press(String label) throws Exception {
    // The command and its listener are both taken from the current screen, and that screen is
    // passed as the source, just as a key press delivers them.
    for (Object c : (Vector<?>) screen("getCommands"))
      if (((Command) c).getLabel().equals(label)) {
        ((CommandListener) screen("getCommandListener")).commandAction((Command) c, shown());
        return;
      }
    // The failure message lists the labels the screen does offer.
    fail("no command " + label + " in " + labels());
  }

  private void select(String row) throws Exception {
    List list = (List) shown();
    // If several rows match, the last one stays selected; the assert fails the test when no row
    // matched.
    for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(row)) list.setSelectedIndex(i, true);
    assertEquals(row, list.getString(list.getSelectedIndex()));
  }

  private void choose(String row) throws Exception {
    select(row);
    // SELECT_COMMAND is the command an implicit List sends on selection; here it goes straight to
    // the MIDlet as the list's listener.
    midlet.commandAction(List.SELECT_COMMAND, shown());
  }

  private String[] rows() throws Exception {
    List list = (List) shown();
    String[] rows = new String[list.size()];
    // Rows come back in display order, so assertions check both content and sort order.
    for (int i = 0; i < rows.length; i++) rows[i] = list.getString(i);
    return rows;
  }

  /**
   * setString replaces the whole text, so a second edit retypes the full note.
   */
  private void type(String text) throws Exception {
    ((TextBox) shown()).setString(text);
  }

  private String stored(String name) throws Exception {
    // With false a missing store throws instead of being created; record 1 is the first record
    // added to a new store.
    RecordStore rs = RecordStore.openRecordStore(name, false);
    String text = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
    rs.closeRecordStore();
    return text;
  }

  /**
   * The name accepted with OK is the one proposed from the text, which is its first word (see
   * newNoteIsStoredUnderItsFirstWord).
   */
  private void newNote(String text) throws Exception {
    choose("<Новая запись>");
    type(text);
    press("Сохр&Выйти");
    press("OK");
  }

  @Test
  public void startShowsTheListWithItsCommands() throws Exception {
    assertEquals("Записнушка", shown().getTitle());
    // On a fresh start the list holds only the new-note row.
    assertArrayEquals(new String[]{"<Новая запись>"}, rows());
    assertEquals("Сорт. по дате;Удалить запись;Переименовать;О программе;Выход;", labels());
  }

  @Test
  public void newNoteIsStoredUnderItsFirstWord() throws Exception {
    choose("<Новая запись>");
    assertEquals("", ((TextBox) shown()).getString());
    type("buy milk");
    press("Сохр&Выйти");
    assertEquals("Имя записи", shown().getTitle());
    assertEquals("buy", ((TextBox) shown()).getString());
    press("OK");
    // The note is stored under the proposed name, and its row follows the new-note row.
    assertEquals("buy milk", stored("buy"));
    assertArrayEquals(new String[]{"<Новая запись>", "buy"}, rows());
  }

  @Test
  public void lineBreakIsInsertedAtTheCaret() throws Exception {
    choose("<Новая запись>");
    type("one");
    press("Перевод строки");
    TextBox editor = (TextBox) shown();
    // Typing at the caret after the press gives "one\ntwo", so the command inserts the line break
    // and leaves the caret after it.
    editor.insert("two", editor.getCaretPosition());
    assertEquals("one\ntwo", editor.getString());
  }

  @Test
  public void saveAndContinueThenSaveAgainKeepsTheName() throws Exception {
    choose("<Новая запись>");
    type("alpha note");
    press("Сохр&Продолжить");
    press("OK");
    assertEquals("alpha note", stored("alpha"));
    // Saving and continuing stores the note but stays in the editor with its text.
    assertEquals("alpha note", ((TextBox) shown()).getString());
    type("alpha note more");
    press("Сохр&Выйти");
    press("OK");
    assertEquals("alpha note more", stored("alpha"));
    // The second save reuses the name "alpha", so the list still has a single note row.
    assertArrayEquals(new String[]{"<Новая запись>", "alpha"}, rows());
  }

  @Test
  public void discardStoresNothing() throws Exception {
    choose("<Новая запись>");
    type("never kept");
    press("Отказаться");
    assertArrayEquals(new String[]{"<Новая запись>"}, rows());
    // listRecordStores returns null when no store exists.
    assertNull(RecordStore.listRecordStores());
  }

  @Test
  public void cancelTheNameGoesBackToTheEditor() throws Exception {
    choose("<Новая запись>");
    type("keep typing");
    press("Сохр&Выйти");
    // Cancelling the name prompt returns to the editor with its text and stores nothing.
    press("Отменить");
    assertEquals("keep typing", ((TextBox) shown()).getString());
    assertNull(RecordStore.listRecordStores());
  }

  @Test
  public void viewShowsTheDateOfTheLastChangeAndTheText() throws Exception {
    newNote("buy milk");
    RecordStore rs = RecordStore.openRecordStore("buy", false);
    // The expected label is built from the store's own last-modified time with the same pattern,
    // including the leading space and the double space.
    String date = new SimpleDateFormat(" dd.MM.yyyy  HH:mm").format(new Date(rs.getLastModified()));
    rs.closeRecordStore();
    choose("buy");
    Form viewer = (Form) shown();
    assertEquals("Имя:", viewer.getTitle());
    // The title is fixed, and the note's name runs in the ticker.
    assertEquals("buy", viewer.getTicker().getString());
    assertEquals(1, viewer.size());
    assertEquals(date, viewer.get(0).getLabel());
    assertEquals("buy milk", ((StringItem) viewer.get(0)).getText());
    press("Назад");
    assertArrayEquals(new String[]{"<Новая запись>", "buy"}, rows());
  }

  @Test
  public void editOverwritesTheNote() throws Exception {
    newNote("buy milk");
    choose("buy");
    press("Редактировать");
    assertEquals("buy milk", ((TextBox) shown()).getString());
    type("buy bread");
    press("Сохр&Выйти");
    assertEquals("buy", ((TextBox) shown()).getString());
    // Unlike a new note, OK on the existing name overwrites the note without an alert.
    press("OK");
    assertEquals("buy bread", stored("buy"));
    assertArrayEquals(new String[]{"<Новая запись>", "buy"}, rows());
  }

  @Test
  public void deleteFromTheListAndFromTheView() throws Exception {
    newNote("a note");
    newNote("b note");
    select("a");
    // From the list, deletion acts on the selected row; from the view, on the note being shown.
    press("Удалить запись");
    assertArrayEquals(new String[]{"<Новая запись>", "b"}, rows());
    choose("b");
    press("Удалить запись");
    assertArrayEquals(new String[]{"<Новая запись>"}, rows());
    // Deleting the last note leaves no record store behind.
    assertNull(RecordStore.listRecordStores());
  }

  @Test
  public void renameMovesTheTextAndCancelKeepsTheNote() throws Exception {
    newNote("buy milk");
    choose("buy");
    press("Переименовать");
    assertEquals("buy", ((TextBox) shown()).getString());
    // Cancelling the rename keeps the note under its old name.
    press("Отменить");
    assertArrayEquals(new String[]{"<Новая запись>", "buy"}, rows());
    select("buy");
    press("Переименовать");
    type("milk");
    press("OK");
    assertArrayEquals(new String[]{"<Новая запись>", "milk"}, rows());
    // After the rename the text sits in the store named "milk".
    assertEquals("buy milk", stored("milk"));
  }

  @Test
  public void takenAndReservedNamesAreRefused() throws Exception {
    newNote("buy milk");
    choose("<Новая запись>");
    type("buy bread");
    press("Сохр&Выйти");
    // For a new note the proposed name "buy" is taken, so an alert appears; its OK returns to the
    // name prompt.
    press("OK");
    Alert alert = (Alert) shown();
    assertEquals("Запись с таким именем уже существует! Введите другое имя!", alert.getString());
    press("OK");
    assertEquals("Имя записи", shown().getTitle());
    type("<Новая запись>");
    // The new-note row's label is refused as a name and the prompt stays up.
    press("OK");
    assertEquals("Имя записи", shown().getTitle());
    press("Отменить");
    press("Отказаться");
    // After cancelling and discarding, only the first note's store exists and its text is
    // unchanged.
    assertArrayEquals(new String[]{"buy"}, RecordStore.listRecordStores());
    assertEquals("buy milk", stored("buy"));
    newNote("sell car");
    choose("sell");
    press("Переименовать");
    press("OK"); // a rename to its own name, which the rename would then delete
    // Renaming to its own name is refused with an alert and both notes keep their text.
    assertTrue(shown() instanceof Alert);
    assertEquals("sell car", stored("sell"));
    assertEquals("buy milk", stored("buy"));
  }

  @Test
  public void sortByDateAndBackByName() throws Exception {
    newNote("b note");
    // The pause gives the two stores different last-modified times, so the date sort has an order
    // to show.
    Thread.sleep(20);
    newNote("a note");
    assertArrayEquals(new String[]{"<Новая запись>", "a", "b"}, rows());
    press("Сорт. по дате");
    // The date sort puts the older note "b" first.
    assertArrayEquals(new String[]{"<Новая запись>", "b", "a"}, rows());
    press("Сорт. по имени");
    assertArrayEquals(new String[]{"<Новая запись>", "a", "b"}, rows());
    // Each sort swaps the command's label, so after sorting by name the date sort is offered
    // again.
    assertTrue(labels().contains("Сорт. по дате"));
  }

  @Test
  public void aboutShowsTheAuthor() throws Exception {
    press("О программе");
    Alert about = (Alert) shown();
    assertEquals("Записнушка v1.0", about.getTitle());
    assertTrue(about.getString().startsWith("Автор - "));
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    press("Выход");
    // Exiting ends the MIDlet, so it no longer has a context.
    assertNull(MIDletBridge.getMIDletContext(midlet));
  }

  @Test
  public void endingWithUnsavedTextStoresABackup() throws Exception {
    choose("<Новая запись>");
    type("draft text");
    MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    String[] names = RecordStore.listRecordStores();
    assertEquals(1, names.length);
    // Ending mid-edit leaves one backup store whose name is "!backUp " plus the same date format
    // the viewer uses.
    assertTrue(names[0], names[0].matches("!backUp \\d\\d\\.\\d\\d\\.\\d{4}  \\d\\d:\\d\\d"));
    assertEquals("draft text", stored(names[0]));
  }
}
