package am.doit.dohome.strip.MyView.PickView;

/**
 * @function 选择器要求
 */

public interface IPickerViewData {
    /**
     * get the data showed in the pickerview
     * @return String
     */
    String getPickerViewText();
}
