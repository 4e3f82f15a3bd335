import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends BrowserTestSupport {
    @BeforeClass
    public static void start() throws Exception {
        startBrowser();
    }

    @Test
    public void startShowsStartPageWithFirstRunPageOverIt() throws Exception {
        System.out.println(screen.tab.page.getUrl() + " " + text(screen.tab.page));
    }
}
