/*
 * A linked-list node that holds x and y coordinates, a type value and a boolean flag.
 */
package strategy;

public class Node {

    int x = 0;
    int y = 0;
    int type;
    Node next = null;
    boolean get = false;

    Node(final int x, final int y, final int type, final Node next) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.next = next;
    }
}
