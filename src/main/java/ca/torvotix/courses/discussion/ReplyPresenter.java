/*
 * Contract the reply dialog drives: attach a view, feed it message text, post it, and detach.
 */
package ca.torvotix.courses.discussion;

public interface ReplyPresenter {
    void post();

    void setMessage(String message);

    void attach(ReplyView view);

    void detach();
}
