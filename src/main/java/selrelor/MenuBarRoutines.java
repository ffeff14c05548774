package selrelor;

import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.EventListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

// Builds the window's menu bar and its two popup menus; menuItems holds every item in order.
class MenuBarRoutines {
  static JMenuItem[] menuItems;
  // a menu's name, then its items; an item starting with '*' is a check box; the last two are the popups
  static String[][] menus = {
          {"檔案", "載入資料庫…"},
          {"編輯", "復原", "重做"},
          {"播放", "開始", "前奏", "無限循環", "練習"},
          {"檢視", "*五線譜", "*小節號碼", "*顯示暫存器"},
          {"速度", "×0.50", "×0.70", "×0.85", "×1.00", "×1.20", "×1.50", "×2.00"},
          {"音高", "降 3", "降 2", "降 1", "原調", "升 1", "升 2", "升 3", "*低聲部高八度"},
          {"樂器", "鋼琴", "自訂", "風琴", "弦樂", "合唱", "銅管", "隨機"},
          {"聲部", "聲部1 開/關", "聲部2 開/關", "聲部3 開/關", "聲部4 開/關", "聲部5 開/關",
                  "只聽聲部1", "只聽聲部2", "只聽聲部3", "只聽聲部4", "只聽聲部5", "全部開啟"},
          {"說明", "關於…"},
          {"", "開始", "前奏"},
          {"", "加入本詩歌", "移除最後一首", "清除清單", "播放清單", "下一首", "上一首", "清單狀態"}};

  // listeners: one a menu item, in the order of menus
  static JMenuBar CreateMenuBar(EventListener[] listeners) {
    JMenuBar bar = new JMenuBar();
    menuItems = new JMenuItem[listeners.length];
    int k = 0;
    for (int m = 0; m < menus.length; m++) {
      JComponent menu = m < menus.length - 2 ? bar.add(new JMenu(menus[m][0])) : new JPopupMenu();
      for (int i = 1; i < menus[m].length; i++, k++) {
        String text = menus[m][i];
        JMenuItem item = text.startsWith("*") ? new JCheckBoxMenuItem(text.substring(1)) : new JMenuItem(text);
        if (listeners[k] instanceof Action) {
          item.setAction((Action) listeners[k]);
        } else if (listeners[k] instanceof ActionListener) {
          item.addActionListener((ActionListener) listeners[k]);
        } else {
          item.addMouseListener((MouseListener) listeners[k]);
        }
        menu.add(item);
        menuItems[k] = item;
      }
      if (m == menus.length - 2) {
        Composer.firstPopup = (JPopupMenu) menu;
      } else if (m == menus.length - 1) {
        Composer.secondPopup = (JPopupMenu) menu;
      }
    }
    return bar;
  }
}
