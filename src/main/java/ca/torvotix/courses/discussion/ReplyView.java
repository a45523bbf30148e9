/*
 * Callbacks the reply presenter and its task use to update the dialog's form and show results.
 */
package ca.torvotix.courses.discussion;

public interface ReplyView {
    void onPostSucceeded();

    void showError(String error);

    void hideProgress();

    void setPostName(String postName);

    void showProgress();
}
