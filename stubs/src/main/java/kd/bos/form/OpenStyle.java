// Stand-in for the platform's kd.bos.form.OpenStyle: how a form is opened (see README).
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss css) {
    }

    public void setTargetKey(String targetKey) {
    }
}
