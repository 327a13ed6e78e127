// 说明页的选项
public final class Options {
    // 说明页确定或返回时报告的编号
    static int saveSlot;
}
