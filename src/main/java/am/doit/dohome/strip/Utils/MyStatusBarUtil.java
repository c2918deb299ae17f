/*
 * Adds nothing of its own and inherits the static status-bar helper.
 */
package am.doit.dohome.strip.Utils;

import am.doit.dohome.strip.SuperUtils.StatusBarUtils;

public class MyStatusBarUtil extends StatusBarUtils {
}
