package standin;
final class Placeholder {}
