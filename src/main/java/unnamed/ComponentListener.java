package unnamed;

public interface ComponentListener {
    /**
     * Reports an event of component: code 3 a key press and 4 a key release, with the key bit as
     * data; 5 a pointer press, 7 its release and 9 a button's activation, with data 0.
     */
    void onEvent(Component component, int code, int data);
}
