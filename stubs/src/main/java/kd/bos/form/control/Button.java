// Stand-in for the platform's kd.bos.form.control.Button: a button (see README).
package kd.bos.form.control;

public class Button extends Control {
}
