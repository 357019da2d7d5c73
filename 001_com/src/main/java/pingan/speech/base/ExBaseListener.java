package pingan.speech.base;

/**
 * 扩展的各种回调接口的基类
 *
 */
public interface ExBaseListener {
}
