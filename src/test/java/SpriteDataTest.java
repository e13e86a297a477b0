import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

/** Loading the animation data, as the game's resource streams deliver it. */
public class SpriteDataTest {

    /** The hero's body in anim.bin, read from a stream that hands out at most one byte a call. */
    @Test
    public void aStreamThatReadsInSmallPiecesLoadsTheSameFrames() throws IOException {
        byte[] file = Files.readAllBytes(Paths.get("src/main/resources/anim.bin"));
        // Bytes 6-9 hold the first offset in anim.bin's table (4 unused bytes and a 2-byte count
        // come before it), so this is where entry 0, the hero's body, starts: 6 + 4 * 20 = 86.
        int offset = new DataInputStream(new ByteArrayInputStream(file, 6, 4)).readInt();
        SpriteData whole = new SpriteData();
        whole.load(new DataInputStream(new ByteArrayInputStream(file, offset, file.length - offset)));
        SpriteData pieces = new SpriteData();
        // Every bulk read now returns at most one byte, so a load that counts on a single read
        // filling its buffer would come out different from the whole-stream load.
        pieces.load(new DataInputStream(new ByteArrayInputStream(file, offset, file.length - offset) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        // Only the attack boxes and the frame boxes are compared.
        assertArrayEquals(whole.groupAttackBoxes, pieces.groupAttackBoxes);
        assertArrayEquals(whole.frameBoxes, pieces.frameBoxes);
    }
}
