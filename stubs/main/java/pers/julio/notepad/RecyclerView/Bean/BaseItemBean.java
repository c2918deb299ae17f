// Stand-in for notepad's BaseItemBean (pers.julio.notepad.RecyclerView.Bean): a list row's data, made by a builder that
// can read the key from a string resource.
package pers.julio.notepad.RecyclerView.Bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class BaseItemBean {
    public int Id;
    public String Key, Value, Text;
    public Drawable Logo;
    public boolean Selected;
    public Object[] Params;

    public static Builder builder(Context context) { return new Builder(context); }

    public static class Builder {
        private final Context context;
        private final BaseItemBean bean = new BaseItemBean();

        Builder(Context context) { this.context = context; }

        public Builder setId(int id) { bean.Id = id; return this; }

        public Builder setKey(String key) { bean.Key = key; return this; }

        public Builder setKey(int stringRes) { bean.Key = context.getString(stringRes); return this; }

        public Builder setValue(String value) { bean.Value = value; return this; }

        public Builder setText(String text) { bean.Text = text; return this; }

        public Builder setSelected(boolean selected) { bean.Selected = selected; return this; }

        public Builder setFlag(long flag) { return this; }

        public Builder setParams(Object[] params) { bean.Params = params; return this; }

        public BaseItemBean build() { return bean; }
    }
}
