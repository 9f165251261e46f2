package strategy;

/**
 * The name IntroScreen knows GameCanvas by.
 */
abstract class BaseScreen extends GameCanvas {
}
