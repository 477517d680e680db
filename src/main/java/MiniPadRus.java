import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MiniPadRus extends MIDlet implements CommandListener {
  static int MAX_TEXT = 2000;//максимальное количество символов в одной записи
  static String header = "Записнушка"; //имя программы
  /**
   * Shared by every open; each method closes it before returning on success.
   */
  private RecordStore rs = null;

    //команды
  private Command cmExit = new Command("Выход", Command.EXIT, 5)
    ,cmSort123 = new Command("Сорт. по дате", Command.SCREEN, 1)
    ,cmSortABC = new Command("Сорт. по имени", Command.SCREEN, 1)
    ,cmLine= new Command("Перевод строки", Command.SCREEN, 1)
    ,cmSaveE = new Command("Сохр&Выйти", Command.SCREEN, 0)
    ,cmSaveC = new Command("Сохр&Продолжить", Command.SCREEN, 3)
    ,cmDelete= new Command("Удалить запись",Command.SCREEN, 2)
    ,cmDisc = new Command("Отказаться", Command.CANCEL, 2)
    ,cmOK = new Command("OK", Command.OK, 6)
    ,cmCancel = new Command("Отменить", Command.CANCEL, 7)
    ,cmDel
    ,cmEdit = new Command("Редактировать",Command.SCREEN, 1)
    ,cmRename = new Command("Переименовать",Command.SCREEN, 3)
    ,cmBack = new Command("Назад",Command.BACK, 4)
    ,cmAbout = new Command("О программе", Command.SCREEN, 4)
    ;

  private Display display;
    // основной список записей
  private List list00 = new List(header,List.IMPLICIT);
    // окно текущей записи
  private TextBox
     text1 = new TextBox(header,"",MAX_TEXT,TextField.ANY)
    ,fname = new TextBox("Имя записи","",32,TextField.ANY)
    ;
  private Ticker ticker = new Ticker("");
  static boolean statusSaveC=false,sortByName,badExitFlag,flagRename;
  static String
    si       //имя файла
    ,siBody  //содержание файла
    ,currentName
    ;
  /**
   * Set by readRec and shown by myDate in the viewer.
   */
  private long rsDate;//дата создания/редактирования текущей записи
/*
------------------------------------------------------------------------------
    к о н с т р у к т о р
------------------------------------------------------------------------------
*/
  public MiniPadRus(){
    //определяем дисплей
      display = Display.getDisplay(this);
    //по умолчанию сортировка по имени
      sortByName=true;
    //флаг необычного завершения работы
      badExitFlag=false;
    //флаг переименования
      flagRename=false;
      rsDate=0;
 }
/*
------------------------------------------------------------------------------
      m y D a t e
------------------------------------------------------------------------------
*/
  public String myDate(long dateLong){
              //для отображения даты и времени
      Calendar cal = Calendar.getInstance();
    int day,month,year,minute,hour;
    String dateString;
            // гемор с перекодировкой даты и времени
      Date date = new Date(dateLong);
      cal.setTime(date);
        day=cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based. Day 5, month index 2, hour 9 and minute 7 give " 05.03." +
        // year + "  09:07", with a leading space.
        month=cal.get(Calendar.MONTH)+1;
        year=cal.get(Calendar.YEAR);
        hour=cal.get(Calendar.HOUR_OF_DAY);
        minute=cal.get(Calendar.MINUTE);
        dateString="";
        if (day<10) {
                  dateString=" 0"+day+".";
        }else {
                  dateString=" "+day+".";
        }
        if (month<10) {
                  dateString=dateString+"0"+month+"."+year;
        }else {
                  dateString=dateString+month+"."+year;
        }
        if (hour<10) {
                  dateString=dateString+"  "+"0"+hour+":";
        }else {
                  dateString=dateString+"  "+hour+":";
        }
        if (minute<10) {
                  dateString=dateString+"0"+minute;
        }else {
                  dateString=dateString+minute;
        }
      return dateString;
  }
/*
------------------------------------------------------------------------------
      m a y B e E x i s t
------------------------------------------------------------------------------
*/
  public boolean mayBeExist(String mayS, String [] mayA){
      try{
          for (int j=mayA.length-1; j>=0; j--) {
            // Exact match only; a null array or element ends in the catch and reports false.
            if (mayA[j].compareTo(mayS)==0) return true;
          }
       return false;
    }catch(Exception mbe) {
      return false;
    }
  }
/*
------------------------------------------------------------------------------
      S o r t 123
------------------------------------------------------------------------------
 сортировка по дате, первые – самые старые.
 */
  public String[] sort123(String[] arrayS,int size){
    // Ranks each store by its last-modified time: count[k] ends as the number of stores placed
    // before k, so the counts form 0..size-1 and fill arraySitog oldest first. For times 30, 10,
    // 20 the counts are 2, 0, 1, giving 10, 20, 30. On equal times the lower index is placed
    // later.
    long [] dLong = new long [size];
    int [] count  = new int [size];
    String [] arraySitog = new String [size];
    try{
        int i,j;
        for (i=0; i<size; i++) {
            rs = RecordStore.openRecordStore(arrayS[i], false);
            dLong[i]=rs.getLastModified();
            rs.closeRecordStore();
            count[i]=0;
        }
        for (i=0; i< size-1; i++) {
            for (j = i+1; j < size; j++) {
                if (dLong[i] < dLong[j]){
                    count[j]=count[j]+1;
                }else{
                    count[i]=count[i]+1;
                }
            }
        }
        for (i=0; i< size; i++) {
            arraySitog[count[i]]=arrayS[i];
        }
        return arraySitog;
    }catch(Exception eSort){eSort.printStackTrace();}

    // On any exception the array built so far is returned, and slots not yet filled stay null.
    return arraySitog;
  }
/*************************************************************************
   Сортировка по алфавиту
 *************************************************************************/
    public String[] sortABC(String[] arrayS,int size){
        try{
            int i,j;
            String tempS;
                // Insertion sort done in place on the passed array, which is also returned.
                for (i=1;i<size;i++){
                        //определяем очередной выбираемый элемент
                    tempS = arrayS[i];
                    //перемещаем его на позицию j
                    for (j = i-1; j>=0 && arrayS[j].compareTo(tempS)>=0; j--)
                        arrayS[j+1]=arrayS[j];
                    arrayS[j+1]=tempS;
                }
            return arrayS;
        }catch(Exception eSort){}
    return arrayS;

    }

/**********************************************************************
        Читаем первую запись (единственную) из файла
**********************************************************************/
    public String readRec(String recName){
        String recS="";
          try {
            rs = RecordStore.openRecordStore(recName, false);
            // Every note keeps its text in record 1 as one writeUTF string. On any failure "" is
            // returned and rsDate keeps the value from the last successful read.
            byte[] data = new byte[rs.getRecordSize(1)];//размер первой записи
            rs.getRecord(1, data, 0);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(bis);
            recS=dataStream.readUTF();
            rsDate=rs.getLastModified();
            rs.closeRecordStore();
          }catch (Exception exceptionRec) {
          }
    return recS;
    }

/**********************************************************************
        И записываем первую и единственную запись в файл
**********************************************************************/
    public boolean writeRec(String recName){
      // Two zero bytes are what writeUTF writes for an empty string, so record 1 reads back as ""
      // until it is overwritten.
      byte [] bDummy= {0,0};
     String recText="";
     boolean written=false;//записан ли текст
        try {
            rs = RecordStore.openRecordStore(recName, true);
            //Если еще нет ни одной записи
            if(rs.getNumRecords()==0) {
                rs.addRecord(bDummy, 0, 2);
            };
            // During a rename the body read from the old store is written, not the editor
            // contents.
            if (flagRename) {
                recText=siBody;
            }else {
                recText=text1.getString();
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // writeUTF allows at most 65535 encoded bytes; MAX_TEXT 2000 chars at up to 3 bytes
            // each is at most 6000, so the editor text always fits.
            dos.writeUTF(recText);
            rs.setRecord(1, bos.toByteArray(), 0, bos.size());
            written=true;
        } catch (Exception e) {
        }
        //закрываем ту базу, с которой работали
        try {
            rs.closeRecordStore();
            if (written) badExitFlag=false;
        }catch (Exception eRWF) {}
        return written;
    }
/*
============================================================================
	g i v e O n e W o r d
============================================================================
*/
  public String giveOneWord(String tempString) {
    //первое слово текста (не длиннее 31 символа) для имени записи
  String aSearch="";
  int iIndex=0,lenghtASearch=Math.min(tempString.length(),31);
   iIndex=tempString.indexOf(' ');
   // A space at index 31 or less gives a word of at most 31 chars; otherwise the first 31 chars
   // are taken. "buy milk" gives "buy". Text starting with a space gives an empty name.
   if ( ( iIndex!=-1) && (iIndex<32 ) ){
     aSearch=tempString.substring(0,iIndex);
   }else{
     aSearch=tempString.substring(0,lenghtASearch);
   }
  aSearch=aSearch.trim();
  return aSearch;
  }

/*
==============================================================================
      i n i t l i s t 00 (sortMe)
==============================================================================
*/
    //ходить по файлам и создавать список - список 00
    public void initlist00(boolean sortMe){
    // сначала надо очистить весь содержимый список
    int i=list00.size();
    while(i>0) list00.delete(--i);
    currentName=null;
    //добавляем в самый верх "<Новая запись>"
    si =null;
    siBody=null;
    // Index 0 is always the new-record entry, so list indexes of stores start at 1.
    list00.append("<Новая запись>", null);
    // отсортированный и обычный массив имен файлов, созданых миниPad'ом.
    try {
      // listRecordStores returns null when there are no stores, so the length lookup throws and
      // the list keeps only "<Новая запись>".
      String [] as = new String [RecordStore.listRecordStores().length];
      if (sortMe) {
        as=sortABC(RecordStore.listRecordStores(),RecordStore.listRecordStores().length);
      }else {
        as=sort123(RecordStore.listRecordStores(),RecordStore.listRecordStores().length);
      }
        for (int j = 0; j < as.length; j++) {
          list00.append(as[j],null);
        }
   }catch (Exception e) {}
}

/*
==============================================================================
      m e t h o d s
==============================================================================
*/
    protected void startApp() {
    //выводим список записей
        initlist00(sortByName);
        display.setCurrent(list00);
    //команды для list00
        list00.addCommand(cmExit);
        list00.addCommand(cmSort123);
        list00.addCommand(cmDelete);
        list00.addCommand(cmRename);
        list00.addCommand(cmAbout);
        list00.setCommandListener(this);
    //команды для text1
        text1.addCommand(cmSaveE);
        text1.addCommand(cmLine);
        text1.addCommand(cmSaveC);
        text1.addCommand(cmDisc);
    //команды для fname
        fname.addCommand(cmOK);
        fname.addCommand(cmCancel);
     }
/*
==============================================================================
c o m m a n d A c t i o n
==============================================================================
*/
    public void commandAction(Command command, Displayable displayable) {
      //выход из miniPad'а
        if (command == cmExit) destroyApp(false);
      //сортировка записей по дате в list00, первые – самые старые
        if (command == cmSort123){
          sortByName=false;
          list00.removeCommand(cmSort123);
          list00.addCommand(cmSortABC);
          // Re-entering with cmDisc rebuilds and shows list00 in the new order.
          commandAction(cmDisc,null);
        }
      //сортировка записей по имени в list00
        if (command == cmSortABC){
          sortByName=true;
          list00.removeCommand(cmSortABC);
          list00.addCommand(cmSort123);
          commandAction(cmDisc,null);
        }
      //отображение окошка типа Alert
        if (command == cmAbout){
          Alert alertInfo = new Alert("Записнушка v1.0");
         alertInfo.setString(
"Автор - Sample Author (author@mail.example). Программа создана по мотивам 'MiniPad by Sample Developer'."
        );
         display.setCurrent(alertInfo);
         return;
        }
      //какое-то действие в list00
        if (command==List.SELECT_COMMAND) {
          int i00=list00.getSelectedIndex();
          //если будет нажат "<Новая запись>"
          if(i00 == 0) {commandAction(cmEdit,null);return;}
          String si1=list00.getString(i00);
          try {
                String si2=readRec(si1);
                Form viewer=new Form("Имя:");
                ticker.setString(si1);
                viewer.setTicker(ticker);
                viewer.append(new StringItem(myDate(rsDate),si2));
                viewer.addCommand(cmBack);
                viewer.addCommand(cmEdit);
                viewer.addCommand(cmDelete);
                viewer.addCommand(cmRename);
                display.setCurrent(viewer);
                viewer.setCommandListener(this);
        }catch (Exception e4) {}

        }
        //Переименование list00
        if (command == cmRename) {
          // Each note is its own record store, so a rename is done in two passes of this toggle:
          // the first reads the old name and body and opens the name box, the second runs after
          // OK.
          flagRename=!flagRename;
          if (flagRename) {
            int i00=list00.getSelectedIndex();
            //"<Новая запись>" не переименовывается
            if(i00==0) {flagRename=false; return;}
            si=list00.getString(i00);
            siBody=readRec(si);
              commandAction(cmSaveE,null);
              return;
          }else {
            try {
            RecordStore.deleteRecordStore(si);
            }catch (Exception e2) {}
            commandAction(cmDisc,null);
            return;
          }
        }
      //Подтвердили имя или вышли без сохранения
        if ( (command == cmOK ) || (command == cmCancel ) ||
             (command == cmDisc ) || (command == cmBack ) ){
              //подтвердили имя записи
              if (command == cmOK ) {
                    try {
                      String s = fname.getString();
                      // The reserved list label cannot be used as a name; the name box stays
                      // shown.
                      if (s.compareTo("<Новая запись>")==0) return;
                      //проверка если мы переименовываем
                      if (flagRename || (currentName.compareTo(s)!=0) )
                      //...то не существует ли уже файл с таким именем
                        if (mayBeExist(s, RecordStore.listRecordStores())){
                            Alert alertExist=new Alert(s,
                            "Запись с таким именем уже существует!"
                                    +" Введите другое имя!",
                            null,null);
                            display.setCurrent(alertExist, fname);
                            return;
                        }
                                   //...если все окей, то сохраняем текст в базу (ту,
                                   // что была выбрана)
                                  //не записалось - окно имени остается, текст и старая запись целы
                                  if (!writeRec(s)) return;
                                  //теперь это имя текущей записи
                                  currentName=s;
                    // Second cmRename toggles flagRename back to false, which deletes the old
                    // store si and rebuilds the list, completing the copy-then-delete rename.
                    if (flagRename) {
                      commandAction(cmRename,null);
                      return;
                    }
                  } catch (Exception e) {e.printStackTrace();
                }
              }
            // statusSaveC is set only by cmSaveC and is cleared below, so returning to the editor
            // happens once per save.
            if ( (statusSaveC) || (command == cmCancel) ) {
                      //если отменяем процедуру переименования, то читаем файл
                      //обратно в миниPad
              if (flagRename) {
                // Cancelling a rename drops the flag and goes back to the list without writing.
                flagRename=false;
                commandAction(cmBack,null);
                return;
              }
              //...иначе работа продолжается, уходим в текстовое окно
              badExitFlag=true;
            display.setCurrent(text1);
            text1.setCommandListener(this);
            }else{
              badExitFlag=false;
              //если выходим без сохранения, то тогда выходим в list00
              initlist00(sortByName);
              display.setCurrent(list00);
              list00.setCommandListener(this);
            }
              statusSaveC=false;
        }
    //Нажали Сохранить или Сохранить и Продолжить писать
    if ( (command == cmSaveE ) || (command == cmSaveC) )  {
        if (command == cmSaveC) statusSaveC=true;
           //ввод имени первого слова автоматом
        if (flagRename) {
          fname.setString(si);
        }else {
          if (fname.getString().length()==0){
                          // отображаем первое слово в строке назначения имени файла
              fname.insert(giveOneWord(text1.getString()),fname.getCaretPosition());
          }
        }
        display.setCurrent(fname);
        fname.setCommandListener(this);
    }
      //команда удаления
    if (command == cmDelete) {
        // The name comes from the list selection, which is also the note the viewer was opened
        // from. A failed delete is ignored and the list is rebuilt.
        int iDel=list00.getSelectedIndex();
        String nameDel=list00.getString(iDel);
        try {
          RecordStore.deleteRecordStore(nameDel);
        }catch (Exception e2) {}
        commandAction(cmDisc,null);
    }
      // перевод строки в текстовом поле
    if (command == cmLine) {
        try{
                String stringOneLine="\n";
                text1.insert(stringOneLine,text1.getCaretPosition());
        }catch (Exception e4) {}
    }
      //редактировать запись
    if (command == cmEdit) {
        // Marks the editor as holding possibly unsaved text, for the backup on exit.
        badExitFlag=true;
        int i = list00.getSelectedIndex();
        currentName = list00.getString(i);
        fname.setString("");
        text1.setString("");
        try {
              text1.setString(readRec(currentName));
                 //если выбрана не новая запись, то берем её имя
                 if(i>0) fname.setString(currentName);
        }catch (Exception e4) {}
        display.setCurrent(text1);
        text1.setCommandListener(this);
    }
    }
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
      // пишем backup, если пишем и вышли неудачно
        if (badExitFlag) writeRec("!backUp"+myDate(
          System.currentTimeMillis()
          ));

    //завершаем midlet
        notifyDestroyed();
    }
}
