// Writes the game's resource file /mj in the layout Table.loadResources reads: a count byte, that
// many int offsets, the blocks, three sounds and two string tables. The art is blank placeholders,
// one plain colour each, at the sizes the game slices them at.
// Run from the project root: java tools/MakeMj.java src/main/resources/mj
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakeMj {
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void table(DataOutputStream out, int width, String[] entries) throws IOException {
        out.writeByte(width);
        out.writeInt(entries.length);
        for (String entry : entries) {
            byte[] text = entry.getBytes("UTF-8");
            if (text.length > width)
                throw new IOException("entry longer than " + width + " bytes: " + entry);
            out.write(text);
            out.write(new byte[width - text.length]);
        }
    }

    public static void main(String[] args) throws IOException {
        byte[][] blocks = new byte[30][];
        // 0-14: the opponents' pictures, seat 1 to 3, five poses each.
        for (int i = 0; i < 15; i++)
            blocks[i] = i < 5 || i >= 10 ? png(26, 34, 0xC08060) : png(34, 26, 0xC08060);
        // 15: the value of fans 1-81, in the order of FanScorer.fanNames.
        int[][] values = { { 7, 88 }, { 6, 64 }, { 2, 48 }, { 3, 32 }, { 9, 24 }, { 6, 16 }, { 5, 12 },
                { 9, 8 }, { 7, 6 }, { 4, 4 }, { 10, 2 }, { 13, 1 } };
        ByteArrayOutputStream fans = new ByteArrayOutputStream();
        for (int[] run : values)
            for (int i = 0; i < run[0]; i++)
                fans.write(run[1]);
        blocks[15] = fans.toByteArray();
        blocks[16] = png(110, 40, 0x3050A0); // choice panel above five 22x20 slot icons
        blocks[17] = png(128, 128, 0x204060); // title background
        blocks[18] = png(10, 4, 0xFFD000);    // mark under the selected tile
        blocks[19] = png(10, 4, 0x00C0FF);    // mark under a tile of a run
        blocks[20] = png(128, 128, 0x106030); // table
        blocks[21] = png(6 * 19, 22, 0xF0F0F0); // six dice faces
        blocks[22] = png(118, 80, 0xE02020);  // logo
        blocks[23] = png(120, 20, 0x202020);  // logo footer
        blocks[24] = png(4, 8, 0xE0E0C0);     // separator
        blocks[25] = png(28, 14 * 17, 0xE0E0C0); // wind counters, one 28x17 frame per tile
        blocks[26] = png(20, 20, 0xFFFFFF);   // caption sprite
        blocks[27] = png(34 * 10, 15, 0xF8F8E8); // hand tiles by tile code
        blocks[28] = png(35 * 9, 11, 0xF8F8E8);  // small tiles by tile code, 34 the back
        blocks[29] = png(35 * 7, 10, 0xF8F8E8);  // table tiles by tile code, 34 the back

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeByte(blocks.length + 1);
        int offset = 0;
        for (byte[] block : blocks) {
            out.writeInt(offset);
            offset += block.length;
        }
        out.writeInt(offset);
        for (byte[] block : blocks)
            out.write(block);

        // Sounds: intro, click, alarm, each an int length and its tone bytes.
        byte[][] sounds = { { 64, 67, 72, 76, 72 }, { 84 }, { 88, 81, 88, 81 } };
        for (byte[] sound : sounds) {
            out.writeInt(sound.length);
            out.write(sound);
        }

        table(out, 32, new String[] {
                "四人麻将,你是南家,", "其余三家由电脑打。",
                "轮到你时:", "4/6或左右键:选牌", "5或上键/2键:打出", "  选中的牌",
                "3或右软键:打出", "  刚摸到的牌", "左软键:选项菜单",
                "可吃碰杠听胡时:", "4/6或左右键:选择", "5或左软键:确认", "右软键:放弃",
                "多种吃法时,4/6键", "选一种,5键确认。", "听牌后只能打出", "刚摸到的牌。",
                "胡牌后按左软键", "看各家积分,谁的", "积分输光游戏结束。" });

        String wind = "南西北东";
        String[] actions = { "", "吃牌!", "碰牌!", "开杠!", "听牌!", "自摸了", "胡牌了", "点炮了" };
        String[] captions = new String[actions.length * 4];
        for (int phase = 0; phase < actions.length; phase++)
            for (int seat = 0; seat < 4; seat++)
                captions[phase * 4 + seat] = phase == 0 ? "" : wind.charAt(seat) + "家" + actions[phase];
        table(out, 16, captions);

        try (FileOutputStream stream = new FileOutputStream(args[0])) {
            stream.write(file.toByteArray());
        }
    }
}
