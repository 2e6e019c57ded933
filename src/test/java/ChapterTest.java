import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Jobs 7 to 13 on chapter 0, a 5x5 board with a balk at (0, 2) and the cursor starting at (2, 2):
 * <pre>
 * . . . . .
 * . b w b .
 * # w b w .
 * . b w b .
 * . . . . .
 * </pre>
 * Its path is (2, 1) down to (2, 3): every row becomes uniform and clears.
 */
public class ChapterTest {
    static final int POUND = '#';

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private void solveChapterZero() {
        phone.press(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE).waitState(5);
    }

    private byte[] stored() throws Exception {
        return RecordStore.openRecordStore("brushstorke", false).getRecord(1);
    }

    private int[] row(int row) {
        byte[] cells = phone.canvas.board[row];
        return new int[] {cells[1], cells[2], cells[3]};
    }

    @Test
    public void freshStoreOpensFourChaptersAndLocksTheRest() {
        phone = Phone.atMenu();
        phone.press(Phone.FIRE).waitState(5);
        assertEquals(4, phone.get("unlockedCount"));
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(5, phone.state());
        phone.press(Phone.SOFT_RIGHT).waitState(2);
        phone.press(Phone.FIRE).waitState(5);
        phone.press(Phone.LEFT, Phone.FIRE).waitState(10);
        assertEquals(3, phone.get("levelIndex"));
    }

    @Test
    public void cursorAndPathFollowTheBoard() {
        phone = Phone.atMenu().chapterZero();
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(0x12, phone.cursor());
        phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(0x10, phone.cursor());

        phone.press(Phone.FIRE).waitState(11);
        phone.press(Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP);
        assertEquals(0x11, phone.cursor());
        assertEquals(8, ((byte[]) phone.get("moves")).length);
        phone.press(Phone.RIGHT);
        assertEquals(0x21, phone.cursor());
        assertEquals(6, ((byte[]) phone.get("moves")).length);
        phone.press(Phone.SOFT_RIGHT).waitState(10);
        assertNull(phone.get("moves"));

        // a one-cell path at (2, 1) clears row 1 only
        phone.press(Phone.FIRE, Phone.FIRE).waitState(14);
        assertArrayEquals(new int[] {10, 10, 10}, row(1));
        assertArrayEquals(new int[] {30, 46, 30}, row(2));
        assertArrayEquals(new int[] {46, 30, 46}, row(3));
    }

    @Test
    public void winMarksTheChapterSolvedAndOpensTheNextOnce() throws Exception {
        phone = Phone.atMenu().chapterZero();
        solveChapterZero();
        assertEquals(1, phone.get("chapterCursor"));
        assertEquals(5, phone.get("unlockedCount"));
        byte[] saved = stored();
        assertEquals(5, saved[3]);
        assertEquals((byte) 0x80, saved[4]);

        phone.press(Phone.LEFT, Phone.FIRE).waitState(10);
        solveChapterZero();
        assertEquals(0, phone.get("chapterCursor"));
        assertEquals(5, phone.get("unlockedCount"));
        assertArrayEquals(saved, stored());
    }

    @Test
    public void lossOffersRetryOrChapterSelect() {
        phone = Phone.atMenu().chapterZero();
        phone.press(Phone.FIRE, Phone.FIRE).waitState(14);
        assertArrayEquals(new int[] {46, 30, 46}, row(2));
        phone.press(Phone.FIRE).waitState(10);
        assertArrayEquals(new int[] {30, 46, 30}, row(2));
        assertNull(phone.get("moves"));

        phone.press(Phone.FIRE, Phone.FIRE).waitState(14);
        phone.press(Phone.DOWN, Phone.FIRE).waitState(5);
    }

    @Test
    public void inGameMenuRestartsOrLeavesTheChapter() {
        phone = Phone.atMenu().chapterZero();
        phone.canvas.board[1][1] = 10;
        phone.press(Phone.LEFT, Phone.SOFT_LEFT).waitState(6);
        phone.press(Phone.FIRE).waitState(10);
        assertEquals(46, phone.canvas.board[1][1]);
        assertEquals(0x22, phone.cursor());

        phone.press(Phone.SOFT_LEFT).waitState(6);
        phone.press(Phone.DOWN, Phone.FIRE).waitState(5);
    }

    @Test
    public void poundKeyWinsTheChapter() {
        phone = Phone.atMenu().chapterZero();
        phone.press(POUND).waitState(5);
        assertEquals(1, phone.get("chapterCursor"));
        assertEquals((byte) 0x80, ((byte[]) phone.get("saveData"))[4]);
    }

    @Test
    public void progressIsReadBackOnTheNextVisit() {
        phone = Phone.atMenu().chapterZero();
        phone.press(POUND).waitState(5);
        phone.press(Phone.SOFT_RIGHT).waitState(2);
        phone.set("unlockedCount", 4);
        phone.set("saveData", new byte[50]);
        phone.press(Phone.FIRE).waitState(5);
        assertEquals(5, phone.get("unlockedCount"));
        assertEquals((byte) 0x80, ((byte[]) phone.get("saveData"))[4]);
    }
}
