import org.junit.After;

/** A test that runs the MIDlet; whatever the test leaves running is ended after it. */
public abstract class GameTest {
    protected Game game;

    @After
    public void endTheMidlet() {
        // A test that ended the MIDlet itself is not stopped a second time.
        if (game != null && game.value("SanGuo", "app") != null) {
            game.stop();
        }
    }
}
