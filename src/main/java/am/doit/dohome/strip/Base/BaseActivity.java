package am.doit.dohome.strip.Base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the plain screens (About, FeedBack, Guide, Speaker and the test screens).
 */
public class BaseActivity extends AppCompatActivity {
}
