/*
 * Checks the sled race two ways: whole races played through the paused GameMIDlet by sending key
 * events and calling step() directly, and track and sled physics on one TrackSegments read at
 * start-up. The race helper reads the private fields spinner and place by reflection and steers by
 * the sled's segmentT across the segment. The other tests place their own SledRider, Spinner or
 * obstacles on the shared track and check hinge links, staying on the track, jumps, collisions,
 * progress and obstacle hits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    private static GameMIDlet midlet;
    private static TrackSegments track;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start("game.jad");
        // The test takes the loop's steps itself.
        midlet.pauseApp();
        track = new TrackSegments(TrackSection.readTracks(new DataInputStream(new ByteArrayInputStream(Resources.getData(50)))));
    }

    @Test
    public void aRaceRiddenWithCareBeatsARiderOneWithoutKeysComesLastAndGoesInTheTable() throws Exception {
        int place = race(true);
        assertTrue("the place with care: " + place, place > 0 && place < 4);
        Emulator.press(midlet, -7);
        // A rider with no keys pressed must come fourth, which is last.
        assertEquals("the place without keys", 4, race(false));
        for (int steps = 0; DialogBox.mode != 2 && steps < 100; steps++) {
            midlet.step();
        }
        DataInputStream table = SaveStore.openReader("ml");
        // Two strings come before the score and the time in seconds in the record read here.
        table.readUTF();
        table.readUTF();
        int score = table.readInt();
        int seconds = table.readInt();
        SaveStore.closeStreams();
        assertTrue(score >= 1000);
        assertTrue(seconds > 20 && seconds < 150);
    }

    /**
     * Rides a race from the menu to the finish and returns the place: with no keys, or with care,
     * the push held and steering back whenever the sled is heading out of the middle of the track.
     */
    private static int race(boolean care) throws Exception {
        Emulator.press(midlet, -5);
        Sled sled = (Sled) field("spinner");
        if (care) {
            // With care the -5 key stays down for the whole race and is released only after the
            // loop.
            midlet.canvas.keyPressed(-5);
        }
        int key = 0;
        float before = sled.segmentT;
        // Ends at a nonzero place or after 3000 steps; an unfinished race returns 0, which fails
        // the range checks in the caller.
        for (int steps = 0; (Integer) field("place") == 0 && steps < 3000; steps++) {
            // Extrapolates four steps ahead from the last step's change: segmentT 0.53 after 0.50
            // gives 0.53 + 4 × 0.03 = 0.65, over 0.6, so -3 is chosen.
            float ahead = sled.segmentT + 4F * (sled.segmentT - before);
            before = sled.segmentT;
            int next = !care ? 0 : ahead > 0.6F ? -3 : ahead < 0.4F ? -4 : 0;
            // Keys change only when the choice does, releasing the old before pressing the new, so
            // at most one steering key is down.
            if (next != key) {
                if (key != 0) {
                    midlet.canvas.keyReleased(key);
                }
                if (next != 0) {
                    midlet.canvas.keyPressed(next);
                }
                key = next;
            }
            midlet.step();
        }
        // Held keys are released so the next race starts with none down.
        if (key != 0) {
            midlet.canvas.keyReleased(key);
        }
        if (care) {
            midlet.canvas.keyReleased(-5);
        }
        return (Integer) field("place");
    }

    private static Object field(String name) throws Exception {
        Field field = GameMIDlet.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet);
    }

    @Test
    public void theHingesFormOneLinkedChainThatEndsInANullSlot() {
        Hinge[] h = track.hinges;
        assertNull(h[h.length - 1]);
        assertNull(h[h.length - 2].link);
        for (int i = 0; i < h.length - 2; i++) {
            assertSame(h[i + 1], h[i].link);
            // Consecutive edges, across the sections' joins too, are one segment apart.
            float dx = h[i + 1].startX + h[i + 1].endX - h[i].startX - h[i].endX;
            float dy = h[i + 1].startY + h[i + 1].endY - h[i].startY - h[i].endY;
            assertEquals("segment " + i, 500F, (float) Math.sqrt(dx * dx + dy * dy) / 2F, 5F);
            // The normal points along the track.
            assertTrue(h[i].forwardX * dx + h[i].forwardY * dy > 0F);
        }
    }

    @Test
    public void aRiderStaysBetweenTheEdgesAndFinishes() {
        SledRider rider = new SledRider(track, Renderer.getMesh(305, GameMIDlet.WORLD, true).copy());
        rider.reset(2, 290F, 0F, 0F);
        int steps = 0;
        while (!rider.finished && steps < 3000) {
            rider.update(0F);
            assertTrue("across the track at " + rider.segmentT, rider.segmentT > 0.1F && rider.segmentT < 0.9F);
            steps++;
        }
        assertTrue(rider.finished);
    }

    @Test
    public void aSledOverTheFlaggedHingeJumpsAndLands() {
        int jump = 0;
        while (!track.hinges[jump].jump) {
            jump++;
        }
        SledRider sled = new SledRider(track, null);
        sled.placeOnSegment(jump - 1, 0.5F);
        sled.speed = 2000F;
        boolean flew = false;
        // At most 60 updates, stopping once the sled has been airborne and is back on the ground.
        for (int i = 0; i < 60 && !(flew && !sled.airborne); i++) {
            sled.update();
            flew |= sled.airborne;
        }
        assertTrue(flew);
        assertFalse(sled.airborne);
        // Too slow, it stays on the ground.
        sled.placeOnSegment(jump - 1, 0.5F);
        sled.speed = 200F;
        for (int i = 0; i < 60; i++) {
            sled.update();
            assertFalse(sled.airborne);
        }
    }

    @Test
    public void sledsCollideOnlyWhenCloseAndLevel() {
        SledRider a = new SledRider(track, null);
        SledRider b = new SledRider(track, null);
        a.placeOnSegment(10, 0.4F);
        b.placeOnSegment(10, 0.6F);
        // Across fractions 0.4 and 0.6 are too far apart; 0.4 and 0.45 collide.
        assertFalse(Sled.collides(a, b));
        b.placeOnSegment(10, 0.45F);
        assertTrue(Sled.collides(a, b));
        // The push direction points from the second sled to the first.
        assertTrue(Sled.normalX * (a.posX - b.posX) + Sled.normalY * (a.posY - b.posY) > 0F);
        b.height += 150F;
        assertFalse(Sled.collides(a, b));
    }

    @Test
    public void progressGrowsAlongASegment() {
        SledRider a = new SledRider(track, null);
        a.placeOnSegment(10, 0.5F);
        a.posX += 100F * a.headingX;
        a.posY += 100F * a.headingY;
        a.updateSegmentState();
        float near = a.getRaceProgress();
        a.posX += 300F * a.headingX;
        a.posY += 300F * a.headingY;
        a.updateSegmentState();
        assertTrue(a.getRaceProgress() > near);
        // From 0.5 across segment 10, 400 units along the heading give 10.8, which matches the
        // segment index plus 400 of the 500 units between hinge midpoints.
        assertEquals(10.8F, a.getRaceProgress(), 0.01F);
    }

    @Test
    public void anObstacleIsHitOnceAndComesBackAtTheNextStart() {
        Spinner spinner = new Spinner(track, Renderer.getMesh(300, GameMIDlet.WORLD, true));
        spinner.reset();
        spinner.reset(10);
        spinner.speed = 1000F;
        // Turned an eighth at rest and hit head-on, so it flies off with no kick.
        Stage pendulum = new Pendulum(spinner.posX + 50F * spinner.headingX, spinner.posY + 50F * spinner.headingY, 0F, 0.125F, 0);
        float[] rest = new float[16];
        pendulum.model.transform.get(rest);
        pendulum.handle(spinner);
        assertFalse(pendulum.active);
        // At launch it keeps the angle it had at rest.
        pendulum.run();
        float[] flying = new float[16];
        pendulum.model.transform.get(flying);
        assertEquals(rest[1], flying[1], 0.01F);
        assertEquals(rest[4], flying[4], 0.01F);
        // The hit cut the speed from 1000 to 700; the second handle on the inactive pendulum
        // leaves it unchanged.
        assertEquals(700F, spinner.speed, 0.1F);
        pendulum.handle(spinner);
        assertEquals(700F, spinner.speed, 0.1F);
        Stage spinning = new SpinningObject(spinner.posX, spinner.posY, 0F, 0F, 0);
        spinning.handle(spinner);
        assertFalse(spinning.active);
        spinning.updateState(0, false);
        assertTrue(spinning.active);
    }
}
