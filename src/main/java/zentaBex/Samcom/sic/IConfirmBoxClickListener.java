/*
 * Declares four argument-free callbacks, one for each button a confirm box can raise: no, yes,
 * cancel and confirm.
 */
package zentaBex.Samcom.sic;

public interface IConfirmBoxClickListener {
	public void onNoClicked();
	public void onYesClicked();
	public void onCancelClicked();
	public void onConfirmClicked();
}
