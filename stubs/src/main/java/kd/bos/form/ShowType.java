// Stand-in for the platform's kd.bos.form.ShowType: how a form is shown (see README).
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage, NewWindow, InContainer, NonModal, Floating, InCurrentForm
}
