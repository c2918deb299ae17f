package am.doit.dohome.strip.Base;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the screens that host fragments or ask for permissions (Splash, BTControl).
 */
public class BaseFragmentActivity extends FragmentActivity {
}
