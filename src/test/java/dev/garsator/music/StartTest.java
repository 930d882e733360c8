package dev.garsator.music;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    // Jobs 1 and 2: a new user sees the login screen, signs in and gets their own tracks.
    @Test
    public void signInShowsOwnAudio() throws Exception {
        BaseActivity base = Host.launch();
        assertTrue(Host.texts(base).contains("Войти через ВКонтакте"));
        Host.signIn(base, 100);
        Host.waitFor(() -> Host.texts(base).contains("Мои аудиозаписи"));
        System.out.println(Host.texts(base));
    }
}
