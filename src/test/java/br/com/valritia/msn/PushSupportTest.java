package br.com.valritia.msn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushSupportTest {
    private static final String HOME = "https://messenger.example/";

    @Test
    public void targetKeepsOnlyTheOwnOrigin() {
        assertEquals(HOME, PushSupport.target(null));
        assertEquals(HOME + "chat/5", PushSupport.target("chat/5"));
        assertEquals(HOME + "chat/7?x=1", PushSupport.target(HOME + "chat/7?x=1"));
        assertEquals(HOME, PushSupport.target("https://evil.example/chat/5"));
        assertEquals(HOME, PushSupport.target("http://messenger.example/chat/5"));
        assertEquals(HOME, PushSupport.target("https://messenger.example:8443/chat/5"));
        assertEquals(HOME, PushSupport.target("chat 5 %%"));
    }
}
