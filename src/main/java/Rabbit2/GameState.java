/*
 * Base state whose hooks do nothing; subclasses override the screen events they need.
 */
package Rabbit2;

class GameState
{
    public void onShow(GameScreen forScreen) {}
    public void onHide() {}
    public void onKeyPressed(int key) {}
    public void onKeyReleased(int key) {}
    public void update() {}
}
