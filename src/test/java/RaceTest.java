import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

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
    public void aRaceWithSteeringReachesTheFinishAndPutsItsScoreInTheTable() throws Exception {
        Emulator.press(midlet, -5);
        int steps = 0;
        while (DialogBox.mode != 2 && steps < 5000) {
            // Steer left a while every few seconds.
            if (steps % 60 == 0) {
                midlet.canvas.keyPressed(-3);
            } else if (steps % 60 == 10) {
                midlet.canvas.keyReleased(-3);
            }
            midlet.step();
            steps++;
        }
        assertTrue("the race and its result took " + steps + " steps", steps < 3000);
        DataInputStream table = SaveStore.openReader("ml");
        table.readUTF();
        table.readUTF();
        int score = table.readInt();
        int seconds = table.readInt();
        SaveStore.closeStreams();
        assertTrue(score >= 1000);
        assertTrue(seconds > 20 && seconds < 150);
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
            assertTrue(h[i].normalX * dx + h[i].normalY * dy > 0F);
        }
    }

    @Test
    public void aRiderStaysBetweenTheEdgesAndFinishes() {
        SledRider rider = new SledRider(track, Renderer.getMesh(305, -2147483603, true).copy());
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
        while (!track.hinges[jump].active) {
            jump++;
        }
        SledRider sled = new SledRider(track, null);
        sled.placeOnSegment(jump - 1, 0.5F);
        sled.speed = 2000F;
        boolean flew = false;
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
        a.posX += 100F * a.velX;
        a.posY += 100F * a.velY;
        a.updateSegmentState();
        float near = a.getRaceProgress();
        a.posX += 300F * a.velX;
        a.posY += 300F * a.velY;
        a.updateSegmentState();
        assertTrue(a.getRaceProgress() > near);
        assertEquals(10.8F, a.getRaceProgress(), 0.01F);
    }

    @Test
    public void anObstacleIsHitOnceAndComesBackAtTheNextStart() {
        Spinner spinner = new Spinner(track, Renderer.getMesh(300, -2147483603, true));
        spinner.reset();
        spinner.reset(10);
        spinner.speed = 1000F;
        Stage pendulum = new Pendulum(spinner.posX + 50F, spinner.posY, 0F, 0F, 0);
        pendulum.handle(spinner);
        assertFalse(pendulum.active);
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
