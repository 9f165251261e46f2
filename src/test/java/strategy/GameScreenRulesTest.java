/*
 * Checks GameScreen's reach and path rules directly on a running stage 1 map, calling its private
 * closestunitfrommycursor, fightmode and findPath by reflection. Each test clears a plain patch,
 * places two player and two enemy units with Phone.place, and reads the results from
 * GameScreen.closed, pathmap and Unit.grid. Tests that move a unit through the game's own code put
 * it back on its corner cell, so later tests start from the same layout.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** GameScreen's movement rules and enemy choices, on the map of a running stage 1 battle. */
public class GameScreenRulesTest extends StageOneBattle {
    /** Plain ground (cost 1) from x 2 to 11, y 1 to 9, and the units out of the way. */
    @Before
    public void clearGround() {
        for (int y = 1; y <= 9; y++) {
            for (int x = 2; x <= 11; x++) {
                GameScreen.map_world[y][x] = 0;
            }
        }
        // The corner cells keep all four units outside the cleared patch.
        Phone.place(p0, 0, 14);
        Phone.place(p1, 1, 14);
        Phone.place(e0, 15, 14);
        Phone.place(e1, 15, 15);
        GameScreen.youTurn = true;
    }

    static void fill(Unit unit, int budget) throws Exception {
        Unit.activeUnit = unit;
        GameScreen.clear();
        Method m = GameScreen.class.getDeclaredMethod("closestunitfrommycursor", int.class, int.class, int.class, Node.class);
        m.setAccessible(true);
        // Runs the search from the unit's own cell with the given move budget and no parent node;
        // the cells it visits land in GameScreen.closed.
        m.invoke(null, unit.tilex, unit.tiley, budget, null);
    }

    static boolean stop(int x, int y) {
        // Cells are keyed by world_h * x + y, so with world_h 16, cell (6, 7) is key 103; a node
        // with get set is a cell the unit may stop on.
        Node n = (Node) GameScreen.closed.get(new Integer(GameScreen.world_h * x + y));
        return n != null && n.get;
    }

    @Test
    public void reachableCellsByTerrainCost() throws Exception {
        Phone.place(p0, 6, 5);
        GameScreen.map_world[5][7] = 3;  // cost 10: blocks
        GameScreen.map_world[6][6] = 1;  // cost 2
        Phone.place(p1, 6, 4);
        Phone.place(e0, 5, 5);
        // From (6, 5) with 3 moves, going up through the ally at (6, 4) reaches (6, 2) at cost 3,
        // and going down costs 2 + 1 to reach (6, 7). (8, 4) is reached by (6, 4), (7, 4), (8, 4).
        // (4, 5) would need a detour of 4 around the enemy at (5, 5).
        fill(p0, 3);
        assertFalse("a blocking tile", stop(7, 5));
        assertTrue(stop(6, 7));
        assertFalse("the cost-2 tile uses up the budget", stop(6, 8));
        assertFalse("an ally's cell is no stop", stop(6, 4));
        assertTrue("but can be crossed", stop(6, 2));
        assertFalse("an enemy is in the way", stop(4, 5));
        assertTrue(stop(8, 4));
    }

    @Test
    public void thePathWalkedFollowsTheCheapestRoute() throws Exception {
        Phone.place(p0, 6, 5);
        GameScreen.map_world[5][7] = 3;
        // With (7, 5) blocked and a budget of 4, going around by row 4 or by row 6 both cost 4 to
        // reach (8, 5); generate moves p0 there.
        fill(p0, 4);
        GameScreen.generate(8, 5);
        assertSame(p0, Unit.grid[5][8]);
        assertNull(Unit.grid[5][6]);
        // pathmap holds the goal first and the start last, five cells in all.
        assertEquals(5, GameScreen.pathmap.size());
        int[][] steps = { { 8, 5 }, { 8, 4 }, { 7, 4 }, { 6, 4 }, { 6, 5 } };
        int[][] alt = { { 8, 5 }, { 8, 6 }, { 7, 6 }, { 6, 6 }, { 6, 5 } };
        Node first = (Node) GameScreen.pathmap.elementAt(1);
        // Both detours are equally cheap, so the row of the second element decides which order to
        // expect.
        int[][] expected = first.y == 4 ? steps : alt;
        for (int i = 0; i < expected.length; i++) {
            Node n = (Node) GameScreen.pathmap.elementAt(i);
            assertEquals(expected[i][0], n.x);
            assertEquals(expected[i][1], n.y);
        }
        // generate moved p0 on the shared grid, so it is put back by hand for the following tests.
        Unit.grid[5][8] = null;
        p0.snapTo(0, 14);
        Unit.grid[14][0] = p0;
    }

    @Test
    public void theEnemyAttacksTheWeakestFromTheNearestCell() throws Exception {
        Phone.place(e1, 9, 5);
        Phone.place(p0, 6, 5);
        Phone.place(p1, 6, 3);
        // p1 has less hp, so the enemy should choose it over p0.
        p0.hp = 50;
        p1.hp = 20;
        GameScreen.youTurn = false;
        Unit.activeUnit = e1;
        Method m = GameScreen.class.getDeclaredMethod("fightmode", Unit.class);
        m.setAccessible(true);
        // Of the cells next to p1 at (6, 3), both (7, 3) and (6, 4) lie 4 steps from e1 at (9, 5),
        // closer than (6, 2) or (5, 3) at 6, so the goal is one of those two.
        assertTrue((Boolean) m.invoke(Phone.screen(), e1));
        assertSame(p1, Unit.focusUnit);
        Node goal = (Node) GameScreen.pathmap.firstElement();
        assertSame(e1, Unit.grid[goal.y][goal.x]);
        assertEquals(1, Math.abs(goal.x - 6) + Math.abs(goal.y - 3));
        assertEquals("the attack cell with the most moves left", 4, Math.abs(goal.x - 9) + Math.abs(goal.y - 5));
        // fightmode moved e1 onto the goal cell, so the grid and the hp values are restored for
        // the following tests.
        Unit.grid[goal.y][goal.x] = null;
        e1.snapTo(15, 15);
        Unit.grid[15][15] = e1;
        p0.hp = p0.maxHp;
        p1.hp = p1.maxHp;
    }

    @Test
    public void anEnemyOutOfReachApproaches() throws Exception {
        Phone.place(e1, 9, 5);
        Phone.place(p0, 2, 5);
        // e1 at (9, 5) has 5 moves, and the cell next to p0 at (2, 5) would need 6, so findPath
        // picks (4, 5), the reachable cell closest to p0.
        fill(e1, 5);
        Method m = GameScreen.class.getDeclaredMethod("findPath", Unit.class, Unit.class);
        m.setAccessible(true);
        Node best = (Node) m.invoke(Phone.screen(), e1, p0);
        assertEquals(4, best.x);
        assertEquals(5, best.y);
    }
}
