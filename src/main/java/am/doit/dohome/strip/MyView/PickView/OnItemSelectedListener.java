package am.doit.dohome.strip.MyView.PickView;

/**
 * @function 选项选中的回调接口
 */
public interface OnItemSelectedListener {
    /**
     * 选中的回调
     * @param index
     */
    public void onItemSelected(int index);
}
