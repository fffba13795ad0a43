/*
 * Checks lap counting, placing, crash damage, the start boost, opponents' car settings and the
 * slowdown of rivals after the finish, most of them on a race from race(). Lap and crash tests
 * build their own CarAppearance with car() and move it by calling commit through drive(), with no
 * key input. Other tests write fields of the running GameWorld and poll with within() until it
 * shows the result. The last test runs one step of the private updateRace by reflection.
 */
package fugitive.game;

import static fugitive.game.GameHarness.*;
import static fugitive.game.RaceTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules a race rests on, on the first race's track. */
public class RaceRulesTest {

    /** An opponent's car of the running race's world, away from the race itself. */
    static CarAppearance car(GameWorld g) {
        CarAppearance car = new CarAppearance(g, false, false);
        car.setSlot(1);
        car.setPath(g.shortBufA, g.frameX, g.averageEdge);
        // Node entries lie five ints apart, x then z; shifting by 4 puts the car on the first node
        // at sixteen times its coordinates.
        car.posX = car.nodes[0] << 4;
        car.posZ = car.nodes[1] << 4;
        car.updatePosition();
        return car;
    }

    /** Moves the car by (dx, dz) a second for ms milliseconds, in 100 ms steps. */
    static void drive(CarAppearance car, int dx, int dz, int ms) {
        // A step starts every 100 ms, so 1000 gives ten commits; the velocity is set again before
        // each one, so nothing commit does to it carries over.
        for (int t = 0; t < ms; t += 100) {
            car.velX = dx;
            car.velZ = dz;
            car.commit(100, 655);
        }
    }

    @Test
    public void passingTheLineCountsALapAndTheLastLapFinishes() throws Exception {
        GameWorld g = race();
        CarAppearance car = car(g);
        nearTheLine(car);
        // From a quarter of the way along the last stretch, half this vector a second for one
        // second reaches three quarters, short of the first node; a second such drive ends a
        // quarter past it, and going back a whole stretch returns to a quarter before it.
        int dx = (car.nodes[0] - car.nodes[(car.nodeCount - 1) * 5]) << 4;
        int dz = (car.nodes[1] - car.nodes[(car.nodeCount - 1) * 5 + 1]) << 4;
        drive(car, dx / 2, dz / 2, 1000);
        assertEquals(0, car.lap);
        assertFalse(car.completed);
        drive(car, dx / 2, dz / 2, 1000);
        assertEquals(1, car.lap);
        assertTrue(car.completed);
        drive(car, -dx, -dz, 1000);
        assertEquals(0, car.lap);
    }

    @Test
    public void thePlaceCountsTheCarsALapOrAStretchAhead() throws Exception {
        GameWorld g = race();
        within(2, () -> g.place == 3);
        within(2, () -> {
            // The position is written again on each poll, 50 ms apart, so the move still holds if
            // the game shifts the car between checks.
            g.players[0].posX = g.players[2].posX + 1500;
            g.players[0].posZ = g.players[2].posZ;
            Thread.sleep(50);
            return g.place == 1;
        });
        g.players[1].lap = 1;
        within(2, () -> g.place == 2);
    }

    @Test
    public void crashesDamageBothCarsAndFullDamageWrecksThePlayer() throws Exception {
        GameWorld g = race();
        CarAppearance a = car(g);
        CarAppearance b = car(g);
        b.posX = a.posX + 800;
        b.posZ = a.posZ;
        a.velX = 6000;
        b.velX = -6000;
        // The cars start 800 apart along x, closing at 6000 each; afterwards each has 40000 damage
        // and both x velocities have changed sign.
        a.collide(b, 31, 2114);
        assertEquals(40000, a.damage);
        assertEquals(40000, b.damage);
        assertTrue(a.velX < 0 && b.velX > 0);
        g.players[0].damage = 76800;
        within(2, () -> g.gameMode == 6 && g.resultPage == 1);
        assertTrue(g.players[0].eliminated);
    }

    @Test
    public void upGivesAStartBoostOnlyJustBeforeGo() throws Exception {
        GameWorld g = race();
        within(5, () -> g.elapsed > 2000);
        key(UP, true);
        key(UP, false);
        Thread.sleep(100);
        assertEquals(0, g.players[0].flags);
        within(5, () -> g.elapsed > 3950);
        key(UP, true);
        Thread.sleep(100);
        assertTrue(g.players[0].flags > 5000);
        // The int is widened to double here, so any boostTimer from 5800 to 6200 passes.
        assertEquals(6000, g.boostTimer, 200);
        key(UP, false);
    }

    @Test
    public void eachOpponentTakesTheSettingsOfItsOwnCar() throws Exception {
        // Starts from the main menu instead of race() so that selectedCar is saved as 3 before
        // start opens Play.
        GameWorld g = mainMenu();
        g.player.refresh();
        g.player.selectedCar = 3;
        g.player.save();
        start(g);
        for (int i = 1; i <= g.configState.lapCount; i++) {
            CarAppearance own = car(g);
            own.setDifficulty(g.players[i].shadow.id);
            assertEquals(own.topSpeed, g.players[i].topSpeed);
            assertEquals(own.handling, g.players[i].handling);
        }
    }

    @Test
    public void afterTheFinishEveryRivalInTheRaceSlowsDown() throws Exception {
        GameWorld g = race();
        g.moneyCount = 1;
        g.gameMode = 4;
        Thread.sleep(100);
        g.configState.maxEnemies = 2;
        for (CarAppearance rival : g.enemies) {
            rival.velX = 1000;
        }
        Method update = GameWorld.class.getDeclaredMethod("updateRace", int.class);
        update.setAccessible(true);
        update.invoke(g, 0);
        // With maxEnemies lowered to 2, only the first two rivals lose 5 percent, 1000 to 950; the
        // third keeps 1000.
        assertEquals(950, g.enemies[0].velX);
        assertEquals(950, g.enemies[1].velX);
        assertEquals(1000, g.enemies[2].velX);
    }
}
