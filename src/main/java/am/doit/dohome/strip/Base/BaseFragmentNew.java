package am.doit.dohome.strip.Base;

/**
 * The same base for pages opened on their own rather than in a ViewPager (UploadShareFragment);
 * they count as shown once their view is built.
 */
public abstract class BaseFragmentNew extends BaseFragment {
}
