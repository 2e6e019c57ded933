import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The rules under the jobs: solving, the path's borders and chapter loading, on chapter 0's board. */
public class RulesTest {
    private Phone phone;

    @Before
    public void openChapterZero() {
        phone = Phone.atMenu().chapterZero();
    }

    @After
    public void stop() {
        phone.stop();
    }

    private void setInterior(int[][] rows) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                phone.canvas.board[row + 1][col + 1] = (byte) rows[row][col];
            }
        }
    }

    private int[][] interior() {
        int[][] rows = new int[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                rows[row][col] = phone.canvas.board[row + 1][col + 1];
            }
        }
        return rows;
    }

    @Test
    public void uniformRowsClearWithOmniTakingTheRowColourAndChainsFlipping() {
        setInterior(new int[][] {{46, 57, 30}, {57, 47, 46}, {47, 57, 30}});
        // path (1, 3) then (2, 3): the black chain turns white, the omni tile stays
        phone.press(Phone.LEFT, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE).waitState(14);
        assertArrayEquals(new int[][] {{10, 10, 10}, {10, 10, 10}, {46, 57, 30}}, interior());
    }

    /** Runs the solve on a path on the ring, which flips nothing, so only clears and drops act. */
    private void assertSettles(int[][] start, int[][] end) {
        setInterior(start);
        phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE).waitState(14);
        assertArrayEquals(end, interior());
    }

    @Test
    public void columnsDropAfterAClearAndNewUniformRowsClear() {
        assertSettles(new int[][] {{46, 30, 10}, {46, 46, 46}, {30, 10, 30}},
                new int[][] {{10, 10, 10}, {10, 10, 10}, {46, 10, 10}});
    }

    @Test
    public void rowsWithNoPlainTileClearWithTheirOmniTiles() {
        assertSettles(new int[][] {{57, 47, 57}, {57, 57, 57}, {46, 10, 30}},
                new int[][] {{10, 10, 10}, {10, 10, 10}, {46, 10, 30}});
    }

    @Test
    public void omniTileClearsInARowThatADropMakesUniform() {
        assertSettles(new int[][] {{10, 46, 30}, {57, 10, 46}, {30, 30, 30}},
                new int[][] {{10, 10, 10}, {10, 10, 10}, {10, 10, 30}});
    }

    private void assertPath(int... cellsAndBorders) {
        byte[] expected = new byte[cellsAndBorders.length];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) cellsAndBorders[i];
        }
        assertEquals(Arrays.toString(expected), Arrays.toString((byte[]) phone.get("moves")));
    }

    @Test
    public void pathBordersOpenOnEachStepAndCloseOnEachStepBack() {
        // borders: 8 top, 4 bottom, 2 left, 1 right
        phone.press(Phone.FIRE).waitState(11);
        assertPath(0x22, 15);
        phone.press(Phone.RIGHT, Phone.UP, Phone.LEFT);
        assertPath(0x22, 14, 0x32, 5, 0x31, 9, 0x21, 14);
        phone.press(Phone.DOWN);
        assertPath(0x22, 14, 0x32, 5, 0x31, 9, 0x21, 14);
        phone.press(Phone.RIGHT);
        assertPath(0x22, 14, 0x32, 5, 0x31, 11);
        phone.press(Phone.DOWN);
        assertPath(0x22, 14, 0x32, 13);
        phone.press(Phone.LEFT);
        assertPath(0x22, 15);
        phone.press(Phone.LEFT);
        assertPath(0x22, 13, 0x12, 14);
    }

    @Test
    public void missingChapterFileKeepsThePreviousBoard() {
        byte[][] board = phone.canvas.board;
        phone.call("loadLevel", 99);
        assertSame(board, phone.canvas.board);
        assertEquals((byte) 5, phone.get("boardCols"));
        assertEquals((byte) 5, phone.get("boardRows"));
    }
}
