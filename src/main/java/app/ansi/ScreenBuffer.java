/*
 * Keeps a character grid for a terminal screen and updates it from a byte stream of text,
 * double-byte characters and ESC sequences. pushBytes is the entry point: under lock it joins any
 * bytes held back from the last push to the new ones, sends plain bytes to processByte, which
 * writes through putChar or putWideChar, and hands each ESC sequence to parseCommand, which sizes
 * it with escapeLength and applies erases, styles, cursor moves, scrolling and OSC 8 hyperlinks.
 * The cursor is a linear index into chars and, when attributes are tracked, into the parallel
 * cells array; firstRow counts rows pushed past the bottom until flushScrolledRows shifts them
 * out. Each write widens minRow/maxRow so rebuildText refreshes only touched lines; between
 * startTracking and takeChangedText it also widens the index and column bounds, and registered
 * ChangeListeners, including a ScreenChange, hear of each cursor move and changed range.
 */
package app.ansi;

import android.graphics.Point;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mong.moptt.AppLogger;
import mong.moptt.StopWatch;
import mong.moptt.extensions.FlagDefaults;

public class ScreenBuffer {

  public final boolean debug = FlagDefaults.isDisabled(false);

  private String screenText = "";
  private List lines = new ArrayList();

  public static char blankChar = (char) 0x1F;

  public int rows;
  public int columns;
  
  public boolean bellPending;

  /**
   * Fixed at rows * columns when constructed; chars and cells may grow past it when the cursor
   * runs beyond the last cell, but rebuildText only reads one screen of cells starting at
   * firstRow.
   */
  private int cellCount;

  private char[] chars;
  private final Object lock = new Object();
  private boolean inDoubleByte;
  private byte leadByte;
  /**
   * Linear index into chars and cells: row * columns + column, where row already includes
   * firstRow.
   */
  private int cursor = 0;
  private TerminalCell[] cells;
  private AnsiAttributes attribute;
  /**
   * Rows the cursor has moved past the bottom of the screen; rebuildText starts reading at this
   * row until flushScrolledRows shifts the data back and resets it to 0.
   */
  private int firstRow = 0;
  private int row;
  /**
   * Tail of an incomplete ESC sequence (without the ESC byte) saved by parseCommand; pushBytes
   * puts it in front of the next push's bytes.
   */
  private byte[] pendingBytes;

  /**
   * Change bounds read by takeChangedText and the getters below; only widened while trackChanges
   * is true, and startTracking resets them.
   */
  private int minIndex = -1;
  private int maxIndex = -1;
  private int minCol = Integer.MAX_VALUE;
  private int maxCol = Integer.MIN_VALUE;
  private boolean trackChanges;
  StopWatch selection = new StopWatch();

  public boolean trackAttributes;
  private boolean inEscape = false;
  private ByteBuffer buffer;
  private boolean dirty = false;
  private Pattern escapePattern = null;

  /**
   * Within one pushBytes call, onChangeStart comes first, then any number of onCursorMoved and
   * onRangeChanged calls, then onChangeEnd.
   */
  public interface ChangeListener {
    void onCursorMoved(int row, int col);
    void onChangeStart();
    void onRangeChanged(Point start, Point end);
    void onChangeEnd();
  }
  
  /**
   * Records the smallest and largest linear index reported to it, so the change can be read back
   * as a rectangle of rows and columns.
   */
  public static class ScreenChange implements ChangeListener {
    
    int minIndex;
    int maxIndex;
    
    public ScreenChange() {
      reset();
    }
    
    @Override
    public void onCursorMoved(int row, int col) {
      // Folds the point into linear-index bounds via GridLayout, so a range is tracked only by its
      // two extreme indexes.
      int index = GridLayout.toIndex(row, col);
      if (index < minIndex) {
        minIndex = index;
      }
      if (index > maxIndex) {
        maxIndex = index;
      }
    }

    @Override
    public void onChangeStart() {
    }

    @Override
    public void onRangeChanged(Point start, Point end) {
      // Both ends go through onCursorMoved, so a range only widens the index bounds like two
      // cursor moves would.
      onCursorMoved(start.y, start.x);
      onCursorMoved(end.y, end.x);
    }

    @Override
    public void onChangeEnd() {}
    
    /**
     * A -1 coordinate means that axis is unspecified. Both Points are modified in place. Returns
     * true when the recorded change spans the queried rows and the queried columns on each axis
     * that is given; e.g. a change over rows 2..5 and a query of rows 3..4 with both x at -1 gives
     * true.
     */
    public boolean intersects(Point start, Point end) {
      
      boolean rangeStartDefined = start.y != -1 || end.y != -1;
      boolean rangeEndDefined = start.x != -1 || end.x != -1;
      // When only one end gives a row, both ends take it: start.y -1 and end.y 7 become 7 and 7.
      if (start.y == -1 ^ end.y == -1) {
        start.y = end.y = Math.max(start.y, end.y);
      }
      if (start.x == -1 ^ end.x == -1) {
        start.x = end.x = Math.max(start.x, end.x);
      }
      // Neither axis given: the query covers everything, so any change matches.
      if (!rangeStartDefined && !rangeEndDefined) {
        return true;
      }

      Point changeStart = getMinPoint();
      Point changeEnd = getMaxPoint();
      // The row span of the change must contain the query's row span, and likewise for columns on
      // the next line.
      boolean intersectStart = !rangeStartDefined || changeStart.y <= start.y && changeEnd.y >= end.y;
      boolean intersectEnd = !rangeEndDefined || changeStart.x <= start.x && changeEnd.x >= end.x;
      return intersectStart && intersectEnd;
    }

    Point getMaxPoint() {
      Point startPoint = this.getStartPoint();
      Point endPoint = this.getEndPoint();
      // A change over more than one row is treated as reaching the last column; on one row the
      // larger of the two x values is used.
      int colMax = endPoint.y > startPoint.y ? GridLayout.columns - 1 : Math.max(startPoint.x, endPoint.x);
      return new Point(colMax, endPoint.y);
    }

    Point getEndPoint() {
      if (maxIndex == Integer.MIN_VALUE) {
        return new Point(-1, -1);
      }
      return GridLayout.indexToPoint(maxIndex);
    }

    Point getMinPoint() {
      Point startPoint = this.getStartPoint();
      Point endPoint = this.getEndPoint();
      // A change over more than one row is treated as starting at column 0, matching getMaxPoint's
      // widening to full rows.
      int colMin = endPoint.y > startPoint.y ? 0 : Math.min(startPoint.x, endPoint.x);
      return new Point(colMin, startPoint.y);
    }

    Point getStartPoint() {
      if (minIndex == Integer.MAX_VALUE) {
        return new Point(-1, -1);
      } else {
        return GridLayout.indexToPoint(minIndex);
      }
    }

    public void reset() {
      // Sentinels mean nothing recorded; getStartPoint and getEndPoint then return (-1, -1).
      minIndex = Integer.MAX_VALUE;
      maxIndex = Integer.MIN_VALUE;
    }
    
    @Override
    public String toString() {
      Point start = getMinPoint();
      Point end = getMaxPoint();
      return String.format("Screen Change (%d, %d) to (%d, %d)", start.y, start.x, end.y, end.x);
    }
    
  }
  
  /**
   * Iteration works on a snapshot, so the notify methods keep working while startTracking or
   * takeChangedText add or remove a ScreenChange.
   */
  private CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
  /**
   * Insertion-ordered and free of duplicates; filled from OSC 8 sequences in parseCommand and
   * emptied by the clear-screen command.
   */
  private final LinkedHashSet links = new LinkedHashSet();
  private ScreenChange screenChange;

  /**
   * Measures the sequence after an ESC, with the buffer positioned just past the ESC, and restores
   * the position before returning. Returns the byte count of a complete sequence, 0 when more
   * bytes are needed, or -1 when the bytes do not form a recognized or terminated sequence. E.g.
   * "[1;2H" gives 5: '[' then three parameter bytes, ending at the final byte 'H'.
   */
  static int escapeLength(ByteBuffer buffer) {
    int startPosition = buffer.position();
    int length = -1;
    final int maxEscapeLength = 256;
    final int maxStringCmdLength = 4096;
    int remaining;
    if ((remaining = buffer.remaining()) == 0) {
      return 0;
    }
    int index = 0;
    int c = buffer.get() & 0xFF;
    index++;
    switch (c) {
      case '[':
        // CSI: bytes ' '..'?' are parameters or intermediates and a byte in '@'..'~' ends the
        // sequence; index counts bytes read, including the '['.
        for (; index < remaining && index < maxEscapeLength; ++index) {
          c = buffer.get() & 0xFF;
          if (c >= ((int) '@') && c <= (int) '~') {
            length = index + 1;
            break;
          }
          // Any other byte, such as a control character, ends the scan with length still -1.
          if (c < ((int) ' ') || c > (int) '?') {
            break;
          }
        }
        // Running out of input within the 256-byte cap means the sequence is still arriving: "[1;"
        // gives 0, not -1.
        if (length < 0 && (index == remaining && index < maxEscapeLength)) {
          // Incomplete sequence: wait for more bytes
          length = 0;
        }
        break;
      case ']':
      case 'P':
      case 'X':
      case '^':
      case '_':
        // OSC Ps ; Pt BEL
        // OSC Ps ; Pt ESC \
        //  DCS P1;P2;...;Pn f Cmd Parameter f data ESC \
        //  DCS P1;P2;...;Pn s Cmd Parameter s data ESC \
        //  SOS data ESC \
        //  PM data ESC \
        //  APC data ESC \
        for (; index < remaining && index < maxStringCmdLength; ++index) {
          c = buffer.get() & 0xFF;
          // BEL ends the string; the returned length includes it.
          if (c == 07) {
            length = index + 1;
            break;
          }
          // ESC followed by '\\' is the string terminator and both bytes count; an ESC followed by
          // anything else ends the string just before that ESC. An ESC as the very last byte
          // leaves length -1, and the check below turns it into 0 so the push waits for the next
          // byte.
          if (c == 27) {
            if (index + 1 < remaining) {
              c = buffer.get() & 0xFF;
              if (c == '\\') {
                length = index + 2;
              } else {
                length = index;
              }
            }
            break;
          }
        }
        // Unlike the CSI case this turns any unterminated string under 4096 bytes into 0, so a
        // long OSC split across pushes is held back whole.
        if (length < 0 && (index < maxStringCmdLength)) {
          // Incomplete sequence: wait for more bytes
          length = 0;
        }
        break;
      // Ignore single \ESC
      default:
        break;
    }
    buffer.position(startPosition);
    return length;
  }

  private Point cursorPoint() {
    return GridLayout.indexToPoint(this.cursor);
  }

  static boolean isStringIntroducer(int c) {
    return c == ']' || c == 'P' || c == 'X' || c == '^' || c == '_';
  }

  static String parseHyperlink(byte[] buffer) {
    int len = buffer.length;
    if (len < 4 || buffer[0] != ']' || buffer[1] != '8' || buffer[2] != ';') {
      return null;
    }
    // Strip string terminator ESC \ or BEL
    if (len >= 2 && buffer[len-2] == 27 && buffer[len-1] == '\\') {
      len = len - 2;
    } else if (buffer[len-1] == 07) {
      len = len - 1;
    }
    int i = 3;
    // Skips the parameter field; with "]8;;uri" the ';' at index 3 stops it at once.
    while (i < len && buffer[i] != ';') {
      i++;
    }
    // Exit because of bad format or no uri
    if (++i >= len) {
      return null;
    }
    String uri = new String(buffer, i, len - i, StandardCharsets.UTF_8);
    if (uri.isEmpty()) {
      return null;
    }
    return uri;
  }

  public ScreenBuffer(boolean trackAttributes) {

    rows = GridLayout.rows;
    columns = GridLayout.columns;
    this.trackAttributes = trackAttributes;
    cellCount = rows * columns;
    chars = new char[cellCount];
    // merge calls below act on this cloned instance, not on AnsiAttributes.DEFAULT itself.
    attribute = (AnsiAttributes) AnsiAttributes.DEFAULT.clone();

    for (int i = 0; i < rows; i++) {
      lines.add("");
    }

    for (int i = 0; i < this.chars.length; i++) {
      chars[i] = ' ';
    }

    // cells is only created when attributes are tracked; every access to it elsewhere is guarded
    // by trackAttributes, except getCells and isEscapedAt.
    if (trackAttributes) {
      cells = new TerminalCell[cellCount];
      for (int i = 0; i < cells.length; i++) {
        cells[i] = new TerminalCell();
      }
    }
  }
  
  /**
   * Moves the visible screen (starting at row firstRow) back to index 0 so absolute positions can
   * be used again, then reports the whole screen as changed.
   */
  private void flushScrolledRows() {
    if (this.firstRow > 0) {
      AppLog.info(toString(), "First row changed, move buffer... first row:" + firstRow + ", current row:"
              + row);
      int head = this.firstRow * columns;
      // Copies at most one screen, and less when the array ends earlier.
      int size = Math.min(this.chars.length - head, cellCount);
      System.arraycopy(this.chars, head, this.chars, 0, size);
      if (this.trackAttributes) {
        System.arraycopy(this.cells, head, this.cells, 0, size);
        // The arraycopy leaves the cells above size referring to the same objects as the copied
        // ones, so fresh cells stop writes at one position from changing another.
        for (int i = size; i < this.cells.length; i++) {
          this.cells[i] = new TerminalCell();
        }
      }
      setRow(row - firstRow);
      minRow = 0;
      maxRow = rows - 1;
      // Marks every row for rebuildText and tells listeners the whole screen changed.
      notifyRangeChanged(GridLayout.indexToPoint(0), GridLayout.indexToPoint(cellCount - 1));
      setCursor(this.cursor % cellCount);
      firstRow = 0;
    }
  }

  private int minRow = Integer.MAX_VALUE;
  private int maxRow = Integer.MIN_VALUE;

  /**
   * The notify methods hand each listener (row, column), taking y as row and x as column from the
   * Point.
   */
  private void notifyCursorMoved(Point point) {
    Iterator iterator = this.listeners.iterator();
    while (iterator.hasNext()) {
      ScreenBuffer.ChangeListener l = (ScreenBuffer.ChangeListener) iterator.next();
      l.onCursorMoved(point.y, point.x);
    }
  }

  private void notifyRangeChanged(Point start, Point end) {
    Iterator iterator = this.listeners.iterator();
    while (iterator.hasNext()) {
      ScreenBuffer.ChangeListener l = (ScreenBuffer.ChangeListener) iterator.next();
      l.onRangeChanged(start, end);
    }

  }

  private void notifyChangeStart() {
    Iterator iterator = this.listeners.iterator();
    while(iterator.hasNext()) {
      ScreenBuffer.ChangeListener l = (ScreenBuffer.ChangeListener)iterator.next();
      l.onChangeStart();
    }
  }

  private void notifyChangeEnd() {
    Iterator iterator = this.listeners.iterator();
    while(iterator.hasNext()) {
      ScreenBuffer.ChangeListener l = (ScreenBuffer.ChangeListener)iterator.next();
      l.onChangeEnd();
    }
  }

  /**
   * Grows chars (and cells) when pos is at or past the end: with 1920 cells and pos 1920 the new
   * size is max(3840, 2880) = 3840. Slots added to cells get new TerminalCell objects.
   */
  private void setCursor(int pos) {
    this.cursor = pos;
    if (pos >= this.chars.length) {
      this.chars = (char[]) CommonUtils.resizeArray(this.chars, Math.max(this.chars.length * 2, (int) (pos * 1.5)));
      if (this.trackAttributes) {
        int start = this.cells.length;
        this.cells = (TerminalCell[]) CommonUtils.resizeArray(this.cells, Math.max(this.cells.length * 2, (int)(this.cursor * 1.5)));
        for (int i = start; i < this.cells.length; i++) {
          this.cells[i] = new TerminalCell();
        }
      }
    }
  }

  /**
   * Resets cells from..to inclusive to a space in the default style; the catch makes an end past
   * the array stop at its last cell. Locks the cells array like putChar and putWideChar.
   */
  private void clearCells(int from, int to) {
    
    if (trackAttributes) {
      synchronized(cells) {
        int i = from;
        try {
          while (i <= to) {
            cells[i].setStyle(AnsiAttributes.DEFAULT);
            cells[i].character = ' ';
            i++;
          }
        } catch (ArrayIndexOutOfBoundsException e) {
          // this is fine. written area is partial
        }
      }
    } 
    
  }

  private void eraseToEnd() {
    
    VerboseLog.verboseIf(debug,toString(), "Cmd: Erase to end");
    // Last index of the cursor's row: row 3 with 80 columns gives 319.
    int eol = (row + 1) * columns - 1;
    for (int i = this.cursor; i <= eol && i < this.chars.length; i++) {
      chars[i] = ' ';
      Point point = GridLayout.indexToPoint(i);
      minRow = Math.min(minRow, point.y);
      maxRow = Math.max(maxRow, point.y);
      if (this.trackChanges) {
        this.minIndex = Math.min(i, this.minIndex);
        this.maxIndex = Math.max(i, this.maxIndex);
        this.minCol = Math.min(minCol, point.x);
        this.maxCol = Math.max(maxCol, point.x);
        
      }
    }
    clearCells(this.cursor, eol);
    
    // The end is clamped to the array, so a row that reaches past a grown-but-short array still
    // reports a valid point.
    notifyRangeChanged(GridLayout.indexToPoint(this.cursor), GridLayout.indexToPoint(Math.min(eol, this.chars.length - 1)));
  }

  /**
   * Flushing first makes firstRow 0, so the row added next is 0 and line becomes an absolute row
   * again.
   */
  private void moveTo(int line, int col) {
    flushScrolledRows();
    line += firstRow;
    setRow(line);
    setCursor(line * columns + col);
  }

  private void newLine() {
    
    VerboseLog.verboseIf(debug,toString(), "Cmd: new line");
    setRow(this.row + 1);
    // A line feed keeps the column; only a carriage return goes back to column 0.
    int col = this.cursor % columns;
    setCursor(this.row * columns + col);
  }

  private void setTrackChanges(boolean trackChanges) {
    this.trackChanges = trackChanges;
  }

  private void carriageReturn() {
    
    VerboseLog.verboseIf(debug,toString(), "Cmd: Return");
    setCursor(row * columns);
  }

  /**
   * Moves the visible rows down by one, dropping the last row and blanking the top row (firstRow).
   */
  private void scrollDown() {

    VerboseLog.verboseIf(debug,toString(), "Cmd: scroll down");
    
    // Remove last line by shifting the buffer
    int start = firstRow + rows - 1;
    // Copies from the bottom up so each row is read before it is overwritten.
    while (start > firstRow) {
      System.arraycopy(chars, (start - 1) * columns, chars, start * columns, columns);
      if (this.trackAttributes) {
        System.arraycopy(cells, (start - 1) * columns, cells, start * columns, columns);
      }
      start--;
    }
    Arrays.fill(this.chars, this.firstRow * columns, (firstRow + 1) * columns, ' ');
    if (this.trackAttributes) {
      // After the shift the top two rows refer to the same cell objects; new cells for the top row
      // separate them.
      for (int i = this.firstRow * columns; i < (this.firstRow + 1) * columns; i++) {
        this.cells[i] = new TerminalCell();
      }
    }
    // The whole buffer counts as changed for both tracking schemes.
    if (this.trackChanges) {
      this.minIndex = 0;
      this.maxIndex = this.chars.length - 1;
      this.minCol = 0;
      this.maxCol = columns - 1;
    }
    minRow = 0;
    maxRow = rows - 1;
    notifyRangeChanged(GridLayout.indexToPoint(0), GridLayout.indexToPoint(cellCount - 1));
  }

  /**
   * Ends tracking and returns the text between minIndex and maxIndex with wide-character fillers
   * removed and a newline after each column wrap, or null if nothing changed. E.g. with 80
   * columns, minIndex 78 and maxIndex 81 give cells 78 and 79, a newline, then cells 80 and 81.
   * Also logs and detaches the ScreenChange registered by startTracking.
   */
  public String takeChangedText() {
    
    setTrackChanges(false);
    // The sentinels set by startTracking are still in place, so no write was recorded.
    if (minIndex == Integer.MAX_VALUE || maxIndex == -1) {
      return null;
    }
    StringBuilder output = new StringBuilder();
    int col = minIndex % columns;
    int index = minIndex;
    while (index <= maxIndex) {
      char c = this.chars[index];
      if (c != '\u001f') {
        output.append(c);
      }
      if (++col == columns) {
        output.append('\n');
        col = 0;
      }
      index++;
    }
    AppLog.info(toString(),
            String.format("Legacy changed (%d, %d) to (%d, %d)", getStartRow(), getMinCol(), getEndRow(), getMaxCol()));
    if (screenChange != null) {
      AppLog.info(toString(), screenChange.toString());
      this.listeners.remove(this.screenChange);
      screenChange = null;
    }
    return output.toString();

  }

  public CopyOnWriteArrayList getListeners() {
    return listeners;
  }

  public ScreenChange getScreenChange() {
    return screenChange;
  }

  /**
   * Brings the cached lines up to date first; index must be in 0..rows-1.
   */
  public String getLine(int index) {
    rebuildText();
    return (String) this.lines.get(index);
  }

  /**
   * Returns the longest collected URI that begins with uriPrefix and is strictly longer than it,
   * or null; a URI equal to the prefix never matches, and among equal lengths the earliest
   * inserted one wins.
   */
  public String findHyperlink(String uriPrefix) {
    synchronized(lock) {
      String matched = null;
      for (Object entry: links) {
        String uri = (String) entry;
        if (uri.length() > uriPrefix.length() && uri.startsWith(uriPrefix)) {
          if (matched == null || uri.length() > matched.length()) {
            matched = uri;
          }
        }
      }
      return matched;
    }
  }

  /**
   * Rebuilds rows minRow..maxRow from chars, or every row while the output has scrolled
   * (firstRow > 0). Other rows come from the cached lines.
   */
  void rebuildText() {
    
    synchronized(lock) {
      if (dirty) {
        StringBuilder output = new StringBuilder();
        StringBuilder line = new StringBuilder();
        int i = firstRow * columns;
        int col = 0;
        int lineCount = 0;

        while (i < firstRow * columns + cellCount) {
          // While the screen is scrolled every row is rebuilt, because cached lines hold rows from
          // before the shift.
          if (firstRow > 0 || lineCount >= minRow && lineCount <= maxRow) {
            char c = chars[i];
            if (c != '\u001f') {
              line.append(c);
            }
            col++;
            if (col == columns) {
              lines.set(lineCount, line.toString());
              line.setLength(0);
              col = 0;

              output.append(lines.get(lineCount) + "\n");

              lineCount++;
            }
          } else {
            // Range is not changed. Reuse last line to avoid unnecessary allocation.
            line.setLength(0);
            output.append(lines.get(lineCount) + "\n");

            lineCount++;
            col = 0;
            // With the i++ below this skips exactly one row of cells.
            i += columns - 1;
          }
          i++;
        }
        screenText = output.toString();
        dirty = false;
        // Rows are marked clean only here, so bounds gathered over several pushes persist until
        // some reader triggers a rebuild.
        minRow = Integer.MAX_VALUE;
        maxRow = Integer.MIN_VALUE;
      }
    }
    
  }

  public boolean isEscapedCell(TerminalCell cell) {
    // A backslash counts as escaped only when it is drawn bright.
    return cell.character == '\\' && cell.getStyle().bright;
  }

  public boolean isEscapedAt(int index) {
    // Checks the cells two and three before the end of the given row: with 80 columns, row 2 looks
    // at indexes 238 and 237. Needs cells, so it only works when attributes are tracked.
    TerminalCell lastCell = cells[index * columns + columns - 2];
    TerminalCell lastCell1 = cells[index * columns + columns - 3];
    return (lastCell.character == '\\' && lastCell.getStyle().bright) || (lastCell1.character == '\\' && lastCell1.getStyle().bright);
  }

  public int getMaxCol() {
    return maxCol;
  }

  public int getMinCol() {
    return minCol;
  }

  public int getEndRow() {
    return maxIndex/ columns;
  }

  public int getStartRow() {
    return minIndex / columns;
  }

  /**
   * Keeps the cursor row inside the last screen: with 24 rows, row 25 raises firstRow to 2.
   * firstRow never goes down here; only flushScrolledRows resets it.
   */
  public void clampFirstRow() {
    if (row >= rows) {
      this.firstRow = Math.max(this.firstRow, row - rows + 1);
    }
    if (firstRow > 0) {
      VerboseLog.verboseIf(debug,toString(), "First row exceeds zero: " + this.firstRow);
    }
  }

  public void setRow(int row) {
    
    this.row = row;
    VerboseLog.verboseIf(debug,toString(), "Current row: " + row);
    clampFirstRow();
  }

  /**
   * chars and attributes are blanked from the cursor to the end.
   */
  void clearAll() {
    int i = cursor;
    while (i < chars.length) {
      chars[i] = ' ';
      minRow = Math.min(minRow, i / columns);
      maxRow = Math.max(maxRow, i / columns);
      if (this.trackChanges) {
        this.minIndex = Math.min(i, this.minIndex);
        this.maxIndex = Math.max(i, this.maxIndex);
        this.minCol = Math.min(i % columns, this.minCol);
        this.maxCol = Math.max(i % columns, this.maxCol);
      }
      i++;
    }
    if (this.trackAttributes) {
      clearCells(cursor, cells.length - 1);
    }
    
    // Reports the whole buffer as changed even though only the part from the cursor on was
    // blanked.
    notifyRangeChanged(GridLayout.indexToPoint(0), GridLayout.indexToPoint(chars.length - 1));
  }
  
  public TerminalCell[] getCells() {
    return cells;
  }

  public String getText() {
    rebuildText();
    return screenText;
  }

  /**
   * A byte in 0x81..0xFE starts a two-byte character; inDoubleByte and leadByte are fields, so a
   * pair split across two pushes still decodes.
   */
  void processByte(byte b) {
    if (!inDoubleByte && CommonUtils.toUnsignedInt(b) >= 0x81 && CommonUtils.toUnsignedInt(b) <= 0xFE) {
      inDoubleByte = true;
      leadByte = b;
    } else if (inDoubleByte) {
      inDoubleByte = false;
      // A valid trail byte completes the pair, decoded into one character that takes two cells.
      if (Big5Converter.isTrailByte(CommonUtils.toUnsignedInt(b))) {
        char c = Big5Converter.decodeChar(leadByte, b);
        putWideChar(c);
      } else if (Big5Converter.isLeadByte(CommonUtils.toUnsignedInt(b))) {
        inDoubleByte = true;
        putChar((char) CommonUtils.toUnsignedInt(leadByte));
        leadByte = b;
      } else {
        putChar((char) CommonUtils.toUnsignedInt(leadByte));
        putChar((char) CommonUtils.toUnsignedInt(b));
      }
    } else {
      char c = (char) CommonUtils.toUnsignedInt(b);
      switch (c) {
        case '\r':
          carriageReturn();
          break;
        case '\n':
          newLine();
          break;
        case '\0':
          break;
        case '\b':
          VerboseLog.verboseIf(debug,toString(), "Cmd: Backspace");
          // Backspace stops at index 0, and can move back across a row boundary since the cursor
          // is linear.
          setCursor(Math.max(0, cursor - 1));
          break;
        case 07:
          bellPending = true;
          break;
        default:
          putChar(c);
          break;
      }
    }
  }

  /**
   * Called with the buffer just past an ESC. Returns false when bytes were stored in pendingBytes
   * for the next push, and true once a command was applied or skipped; on true, any bytes the
   * command did not use are left in the buffer for pushBytes to read as plain bytes.
   */
  boolean parseCommand(ByteBuffer buffer) {
    if (buffer.remaining() == 0) {
      return false;
    }
    String commandString;
    // exit if the command is not complete!
    int escapeLength;
    // escapeLength restores the position, so the remaining bytes can be copied out whole.
    if ((escapeLength = escapeLength(buffer)) == 0) {
      // Buffer postion is unchanged if return value is 0
      pendingBytes = new byte[buffer.remaining()];
      buffer.get(pendingBytes, 0, pendingBytes.length);
      return false;
    }
    // Absolute get: reads the first byte without moving the position.
    int peak = buffer.get(buffer.position()) & 0xFF;

    // Only a complete string command is consumed here; one with length -1 falls through to the
    // matching below.
    if (isStringIntroducer(peak) && escapeLength > 0) {
      // string command
      byte[] strCmdBytes = new byte[escapeLength];
      buffer.get(strCmdBytes, 0, strCmdBytes.length);
      String hyperlink = parseHyperlink(strCmdBytes);
      if (hyperlink != null) {
        VerboseLog.verboseIf(debug,toString(), "ParseCmd: hyperlink " + hyperlink);
        links.add(hyperlink);
      } else {
        VerboseLog.verboseIf(debug,toString(), "ParseCmd: ignore string command (" + escapeLength + " bytes)");
      }
      return true;
    } else if (peak != '[' && peak != 'M' && peak >= '0' && peak <= '~') {
      VerboseLog.verboseIf(debug,toString(), "ParseCmd: ignore ESC " + ((char)peak));
      buffer.position(buffer.position() + 1);
      return true;
    }

    // Command matching
    int size;
    // When the length is unknown (-1), up to 15 bytes are taken on trial and any unused part is
    // put back at the end.
    if (escapeLength > 0) {
      size = escapeLength;
    } else {
      size = Math.min(15, buffer.remaining());
    }
    byte[] cmd = new byte[size];

    buffer.get(cmd, 0, cmd.length);
    commandString = ByteStringDecoder.getInstance().decode(cmd, 0, cmd.length);
    VerboseLog.verboseIf(debug,toString(), "ParseCmd: string '" + commandString +"'");
  

    // Compiled once and reused. Matches, after a leading '[': SGR parameters ending in 'm', an
    // optional row;col pair ending in 'H' (captured as groups 1 and 2), 'K', '2J', 'J', or a '?'
    // private mode ending in 'h' or 'l'.
    if (this.escapePattern == null) {
      this.escapePattern = Pattern.compile("^\\[(?:(?>(?>(?>\\d*;)*\\d+)?)m|(?>(?>(\\d+);(\\d+))?)H|K|2J|J|\\?\\d+(?:;\\d+)*[hl])");
    }

    Matcher matcher = null;
    int commandEnd = -1;
    // Common forms are checked by prefix before the regex runs.
    if (commandString.startsWith("[K")) {
      VerboseLog.verboseIf(debug,toString(), "ParseCmd: [K");
      eraseToEnd();
      commandEnd = 2;
    } else if (commandString.startsWith("[m")) {
      VerboseLog.verboseIf(debug,toString(), "ParseCmd: [m");
      attribute.merge(AnsiStyle.DEFAULT);
      commandEnd = 2;
    } else if (commandString.startsWith("M")) {
      VerboseLog.verboseIf(debug,toString(), "ParseCmd: [m");
      scrollDown();
      commandEnd = 1;
    } else if ((matcher = this.escapePattern.matcher(commandString)).find()) {
      String command = matcher.group();
      VerboseLog.verboseIf(debug, toString(), "ParseCmd: " + command);

      // Private modes are matched only so they are consumed; they change nothing.
      if (command.startsWith("[?")) {
        // toggle DEC private mode
        VerboseLog.verboseIf(debug,toString(), "ParseCmd: ignore private mode " + command);
      } else if (command.endsWith("2J")) {
        // Clear screen: the cursor goes home first so clearAll blanks the whole buffer, and
        // collected hyperlinks are dropped too.
        moveTo(0, 0);
        clearAll();
        links.clear();
      } else if (command.endsWith("J")) {
        clearAll();
      } else if (command.length() > 1) {
        char lastChar = command.toCharArray()[command.length() - 1];

        if (lastChar == 'm') {
          // font

          AnsiStyle style;

          if (command.length() == 2) {
            style = AnsiStyle.DEFAULT;
          } else {
            // The parameters between '[' and 'm': "[1;31m" gives ["1", "31"].
            String[] terms = command.substring(1, matcher.end() - 1).split(";");
            style = new AnsiStyle(terms);
          }

          attribute.merge(style);

        } else if (lastChar == 'H') {

          // Bare "[H": after the flush firstRow is 0, so the cursor goes to index 0 and row 0.
          if (matcher.group(1) == null) {
            VerboseLog.verboseIf(debug,toString(), "Cmd: move to home");
            flushScrolledRows();
            setCursor(firstRow * columns);
            setRow(firstRow);
          } else {

            // Positions are 1-based: "[5;10H" moves to row 4, column 9. The column is clamped to
            // the screen but the row only at 0.
            int destRow = Math.max(0, parsePosition(matcher.group(1)) - 1);
            int destCol = Math.min(Math.max(0, parsePosition(matcher.group(2)) - 1), columns - 1);

            VerboseLog.verboseIf(debug,toString(), "Cmd: move to (" + destRow + "," + destCol + ")");

            // Rows over 1000, including the Integer.MAX_VALUE from an unparsable number, clear the
            // screen from home instead of moving.
            if (destRow > 1000) {
              moveTo(0, 0);
              clearAll();
            } else {
              moveTo(destRow, destCol);
            }
          }
        }
      }
      commandEnd = matcher.end();
    }  else if (escapeLength < 0 && buffer.position() == buffer.limit()) {
      AppLog.assertion(toString(), "ParseCmd: unknown command " + commandString);
      this.pendingBytes = new byte[cmd.length];
      System.arraycopy(cmd, 0, this.pendingBytes, 0, this.pendingBytes.length);
      return false;
    } else {
      AppLog.assertion(toString(), "ParseCmd: unknown command 2 " + commandString);
      // Missing vt100 command implementation.
      AppLogger.getInstance().debug("ScreenBuffer", "Unknown vt100 command " + commandString);
      // Picks how much of cmd the unknown command used: its known length, else up to the first CSI
      // final byte in 0x40..0x7E, else up to the next ESC, else nothing.
      commandEnd = -1;
      if (escapeLength > 0) {
        commandEnd = cmd.length;
      } else {
        // Skip to the final byte of a CSI sequence
        if (commandString.startsWith("[")) {
          for (int j = 1; j < commandString.length(); j++) {
            char c = commandString.charAt(j);
            if (c >= 0x40 && c <= 0x7E) {
              commandEnd = j + 1;
              break;
            }
          }
        }
      }

      if (commandEnd == -1) {
        int last = commandString.indexOf(27);
        if (last != -1) {
          commandEnd = last;
        } else {
          commandEnd = 0;
        }

      }
    }

    // Puts back what the command did not use: with size 15 and commandEnd 5, the position moves
    // back 10 bytes.
    int leftLength = size - commandEnd;
    buffer.position(buffer.position() - leftLength);
    return true;
  }

  /**
   * Integer.MAX_VALUE on a parse failure sends "[H" handling into the clear-screen branch.
   */
  private static int parsePosition(String digits) {
    try {
      return Integer.parseInt(digits);
    } catch (NumberFormatException e) {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * Bytes up to the first incomplete ESC sequence are applied now; that sequence's bytes are kept
   * in pendingBytes and put in front of the next push.
   */
  public void pushBytes(byte[] buffer, int start, int length) {
    
       
    VerboseLog.infoIf(debug,toString(), "Push " + length + " bytes");
    
    // Row bounds gather over pushes until rebuildText has refreshed those rows, so rows touched
    // by an earlier push that nobody read yet are not lost.
    
    synchronized (lock) {
      
       notifyChangeStart();
    
      dirty = true;
  
      // Create buffer view
      int totalLength = length;
      // Saved bytes go first, so the buffer must hold both parts.
      if (pendingBytes != null) {
        totalLength = pendingBytes.length + length;
      }
      // The ByteBuffer is reused across pushes and only reallocated when the combined input does
      // not fit.
      if (this.buffer == null || this.buffer.capacity() < totalLength) {
        VerboseLog.infoIf(debug, toString(), "Buffer size is not enough, allocate...");
        if (this.buffer != null) {
          this.buffer.clear();
        }
        this.buffer = ByteBuffer.allocate(totalLength);
      }
      this.buffer.clear();
  
      if (pendingBytes != null) {
        this.buffer.put(pendingBytes, 0, pendingBytes.length);
        this.buffer.put(buffer, start, length);
        this.buffer.flip();
        length += pendingBytes.length;
        this.pendingBytes = null;
      } else {
        this.buffer.put(buffer, start, length);
        this.buffer.flip();
      }
  
      // length now counts the pending bytes too, so it equals the buffer's limit after flip.
      while (this.buffer.position() < length) {
        byte c;
        try {
          c = this.buffer.get();
        } catch (Exception e) {
          break;
        }
        // inEscape stays true after a push stops on an incomplete sequence; it is cleared only
        // when parseCommand succeeds.
        if (c == 27) {
          inEscape = true;
        }
  
        if (!inEscape) {
          // Process bytes outside of cmd
          processByte(c);
        } else {
          // Steps back one byte so parseCommand sees this byte as the first one after the ESC;
          // this is the path taken when a push starts with the bytes saved after an ESC.
          if (c != 27) {
            this.buffer.position(this.buffer.position() - 1);
            this.buffer.put(c);
            this.buffer.position(this.buffer.position() - 1);
          }
          // false means the rest of the input is stored in pendingBytes, so this push stops here.
          if (!parseCommand(this.buffer)) {
            break;
          } else {
            inEscape = false;
          }
        }
      }
  
      notifyChangeEnd();
  
      VerboseLog.infoIf(debug,toString(), "Completed: Push " + length + " bytes");
      
    }
  }

  /**
   * Writes at the cursor and then advances by one; the cursor is linear, so writing past the last
   * column continues in the next row's first cell without changing row. A write that fails with an
   * index error still advances the cursor.
   */
  public void putChar(char c) {
    
    try {
      
      VerboseLog.verboseIf(debug,toString(), "Cmd: char " + c + "(" + ((byte) c) + ")");
      
      chars[cursor] = c;
      
      if (trackAttributes) {
        synchronized(cells) {
        
          TerminalCell wrapper = cells[cursor];
          wrapper.character = c;
          wrapper.setStyle(attribute);
          
        }
      }
  
      Point point = cursorPoint();
      minRow = Math.min(minRow, point.y);
      maxRow = Math.max(maxRow, point.y);
  
      if (this.trackChanges) {
        minIndex = Math.min(cursor, minIndex);
        maxIndex = Math.max(cursor, maxIndex);
        minCol = Math.min(minCol, point.x);
        maxCol = Math.max(maxCol, point.x);
      }
      
      notifyCursorMoved(point);
      
    } catch (ArrayIndexOutOfBoundsException e) {
      // this is fine. written area is partial
    }

    setCursor(cursor + 1);
  }
  
  public void putWideChar(char c) {
    
    VerboseLog.verboseIf(debug,toString(), "Cmd: char " + c);
    
    // Make room for the second cell, then return to the first.
    setCursor(this.cursor + 1);
    setCursor(this.cursor - 1);
    chars[this.cursor] = c;
    // The second cell holds the filler so the character takes two columns on screen.
    chars[this.cursor + 1] = blankChar;
  
    if (trackAttributes) {
      synchronized(cells) {
      
        TerminalCell wrapper = cells[this.cursor];
        wrapper.character = c;
        wrapper.setStyle(attribute);
  
        cells[this.cursor + 1].character = blankChar;
        cells[this.cursor + 1].setStyle(attribute);
      }
    } 
    
    Point point = cursorPoint();
    minRow = Math.min(minRow, point.y);
    maxRow = Math.max(maxRow, point.y);
    
    if (trackChanges) {
      minIndex = Math.min(cursor, minIndex);
      // Both cells count as changed, though the column bounds only include the first.
      maxIndex = Math.max(cursor + 1, maxIndex);
      minCol = Math.min(minCol, point.x);
      maxCol = Math.max(maxCol, point.x);
    }
    
    notifyCursorMoved(point);
    
    // Moves past both cells of the wide character.
    setCursor(cursor + 2);
    
  }

  public boolean isTrackChanges() {
    return trackChanges;
  }

  /**
   * Resets the bounds read by takeChangedText and replaces any earlier ScreenChange, so only one
   * is registered by this buffer at a time.
   */
  public void startTracking() {
    setTrackChanges(true);
    minIndex = Integer.MAX_VALUE;
    maxIndex = -1;
    minCol = Integer.MAX_VALUE;
    maxCol = Integer.MIN_VALUE;

    if (screenChange != null) {
      this.listeners.remove(screenChange);
    }
    screenChange = new ScreenChange();
    this.listeners.add(screenChange);
  };
  
}
