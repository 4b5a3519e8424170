package support.helper.base;

/**
 * Stand-in for the outside support.helper.base.ActivityHelper (not served by any registry): the
 * screens only create one per presenter, so this holds no state and does nothing.
 */
public class ActivityHelper {

    public ActivityHelper() {
    }
}
