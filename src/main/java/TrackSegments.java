import javax.microedition.m3g.Transform;

/**
 * The hinges of a track: the edges of its sections one after another, each section placed where
 * the one before it ends.
 */
final class TrackSegments
{
  public Hinge[] hinges;

  TrackSegments(TrackSection[] sections)
  {
    // Each section leaves its last slot to the next section's first edge; the final slot stays
    // null and marks the end of the track.
    int count = 1;
    // Sections of 5, 4 and 6 slots give 1 + 4 + 3 + 5 = 13 hinges, the last of them null.
    for (int i = 0; i < sections.length; i++) {
      count += sections[i].segmentCount - 1;
    }
    hinges = new Hinge[count];
    Transform placement = new Transform();
    int start = 0;
    for (int i = 0; i < sections.length; i++)
    {
      MeshNode mesh = Renderer.getMesh(sections[i].id, GameMIDlet.WORLD, true).copy();
      mesh.transform.set(placement);
      sections[i].buildEdges(hinges, start, placement, false, new ModelScene(new MeshNode[] { mesh }, 0, 0));
      start += sections[i].segmentCount - 1;
      // placement moves on only after the section is built, so the next section starts where this
      // one ends.
      placement.postMultiply(sections[i].forwardTransform);
    }
    // Links each hinge to the next one, stopping at the last hinge before the null end.
    for (int i = 0; hinges[i + 1] != null; i++) {
      hinges[i].link(hinges[i + 1]);
    }
  }
}
