/*
 * Lays out and draws either a block of text or an image, in one of several framed styles chosen by
 * the low four bits of mode. setWrappedText (or setTextFromPool) word-wraps text into lineBounds
 * and lineWidths and sets width and height; setImage sets up an image instead. paint saves the
 * caller's clip and draws the frame for the style. For most text styles it then switches mode to 0
 * for a recursive call that draws the wrapped lines, and restores the mode and the clip
 * afterwards. scrollRatio, out of 256, scrolls tall text, and in styles 3 and 10 it also grows the
 * box open.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextWidget {
    public TombRaiderMIDlet game;
    public char[] chars;
    public int[] lineBounds;
    public int[] lineWidths;
    public int lastLine;
    public Image image;
    public int width;
    public int height;
    public int color;
    public int mode;
    public int align;
    public int shownTicks;
    public int scrollRatio;
    public boolean waving;

    public TextWidget(TombRaiderMIDlet game) {
        this.game = game;
    }

    public final void setWrappedText(String text, int mode, int maxWidth) {
        chars = text.toCharArray();
        chars = game.expandKeyCodes(chars, 0, chars.length);
        int totalWidth = 0;
        for (int i = 0; i < chars.length; i++) {
            totalWidth += game.font.charWidth(chars[i]);
        }
        lastLine = -1;
        int spaceWidth = game.font.charWidth(' ');
        // The line capacity is a guess of three times totalWidth/maxWidth plus three; a zero
        // maxWidth throws ArithmeticException.
        lineBounds = new int[totalWidth * 3 / maxWidth + 3];
        lineBounds[0] = -1;
        lineWidths = new int[lineBounds.length - 1];
        int wordWidth = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != ' ') {
                wordWidth += game.font.charWidth(chars[i]);
            }
            // Greedy wrap at each space or at the last char: the word joins the current line plus
            // one space if it fits, otherwise it opens a new line. Example with 5 px chars and
            // spaces, maxWidth 20 and the text "ab cd ef": three lines of 10 px, with bounds -1,
            // 2, 5, 8.
            if (i == chars.length - 1 || chars[i] == ' ') {
                if (lastLine != -1 && lineWidths[lastLine] + wordWidth + spaceWidth <= maxWidth) {
                    lineWidths[lastLine] += spaceWidth;
                } else {
                    lastLine++;
                }
                lineWidths[lastLine] += wordWidth;
                // The space's own index is stored so the next line starts after it; the last char
                // stores the length so drawing includes it.
                lineBounds[lastLine + 1] = i == chars.length - 1 ? i + 1 : i;
                wordWidth = 0;
            }
        }
        this.mode = mode;
        // Defaults to centred; paint left-aligns lines for 4 and right-aligns them for any other
        // value.
        align = 1;
        width = maxWidth;
        height = game.font.getHeight() * (lastLine + 1);
    }

    public final void setTextFromPool(int index, int mode, int maxWidth) {
        // Takes the slice of textBytes between consecutive offsets, decoded with the platform
        // default charset; index must be below textOffsets.length - 1.
        setWrappedText(new String(game.textBytes, game.textOffsets[index], game.textOffsets[index + 1] - game.textOffsets[index]), mode, maxWidth);
    }

    public final void setImage(Image image) {
        mode = 1;
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    public final int getDrawnHeight() {
        // Styles 5 and 6 add 4 px for the corner brackets drawn below the text.
        int h = height;
        switch (mode & 0xF) {
            case 5:
            case 6:
                h += 4;
                break;
        }
        return h;
    }

    public final void paint(Graphics graphics, int x, int y) {
        // The caller's clip is saved for restoring at the end, because each clipRect only narrows
        // the clip.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        switch (mode & 0xF) {
            case 0:
                graphics.clipRect(x, y, width, getDrawnHeight());
                graphics.setFont(game.font);
                graphics.setColor(color);
                int lineHeight = game.font.getHeight();
                for (int i = 0; i <= lastLine; i++) {
                    // A centred line gets half the slack: with width 100, a 60 px line starts at x
                    // + 20.
                    int lineX = x + (align == 4 ? 0 : width - lineWidths[i] >> (align == 1 ? 1 : 0));
                    // Lines lying wholly outside the vertical clip are skipped.
                    if (y > clipY - lineHeight - 1 && y < clipY + clipH + 1) {
                        // Needs at least two chars, so the divisor n = chars - 1 used below is
                        // never zero.
                        if (waving && lineBounds[i + 1] - lineBounds[i] > 2) {
                            // Highlight sweeps back and forth across the line, each char drawn with a shadow
                            for (int j = 0; j < lineBounds[i + 1] - lineBounds[i] - 1; j++) {
                                // ch moves the highlight from 0 to n << 9 and back as frameCount
                                // grows; a is char j's distance from it, scaled so the line spans
                                // 512, clamped to 256, then inverted into brightness. With 6 chars
                                // (n 5) and frameCount 3, ch is 768 and char 1 gets |512-768|/5 =
                                // 51, so brightness is 205.
                                int ch = (game.frameCount << 8) % (lineBounds[i + 1] - lineBounds[i] - 2 << 10);
                                if (ch > lineBounds[i + 1] - lineBounds[i] - 2 << 9) {
                                    ch = (lineBounds[i + 1] - lineBounds[i] - 2 << 10) - ch;
                                }
                                int a = ((j << 9) - ch) / (lineBounds[i + 1] - lineBounds[i] - 2);
                                if (a < 0) {
                                    a = -a;
                                }
                                if (a > 256) {
                                    a = 256;
                                }
                                a = 256 - a;
                                ch = 15654348 + (1 * a >> 8) * 1114112 + (2 * a >> 8) * 4352 + (3 * a >> 8) * 17;
                                // The shadow one pixel lower uses the same colour with each
                                // channel masked and shifted right by two, roughly a quarter as
                                // bright.
                                graphics.setColor((ch & 16579836) >> 2);
                                graphics.drawChar(chars[lineBounds[i] + 1 + j], lineX, y + 2, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(ch);
                                graphics.drawChar(chars[lineBounds[i] + 1 + j], lineX, y + 1, Graphics.TOP | Graphics.LEFT);
                                lineX += game.font.charWidth(chars[lineBounds[i] + 1 + j]);
                            }
                        } else {
                            graphics.drawChars(chars, lineBounds[i] + 1, lineBounds[i + 1] - lineBounds[i] - 1, lineX, y + 1, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    y += lineHeight;
                }
                break;
            case 1:
                graphics.clipRect(x, y, width, getDrawnHeight());
                graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                // Bottom dialog laid out for a 176 x 208 screen: the visible height h is capped so
                // the box ends above panelImage.
                int h = height > 204 - game.gameView.panelImage.getHeight() ? 204 - game.gameView.panelImage.getHeight() : height;
                int scrollY = scrollRatio * height >> 8;
                x = 176 - width >> 1;
                y = 208 - h - game.gameView.panelImage.getHeight() + 2;
                // Four border lines per side: black outermost, then grey, then two white; corner
                // images cover the ends.
                for (int j = 0; j < 4; j++) {
                    graphics.setColor(j == 0 ? 0 : j == 1 ? 189 << 16 | 189 << 8 | 189 : 255 << 16 | 255 << 8 | 255);
                    graphics.drawLine(x + 2, y + j - 4, x + width - 2, y + j - 4);
                    graphics.drawLine(x + 2, y + h + 3 - j, x + width - 2, y + h + 3 - j);
                    graphics.drawLine(x + j - 4, y + 2, x + j - 4, y + h - 2);
                    graphics.drawLine(x + width + 3 - j, y + 2, x + width + 3 - j, y + h - 2);
                }
                graphics.drawImage(game.gameView.slotImageA, x - 4, y - 4, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(game.gameView.slotImageB, x + width - 2, y - 4, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(game.gameView.slotImageC, x - 4, y + h - 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(game.gameView.slotImageD, x + width - 2, y + h - 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(game.gameView.iconImage, 35, y + h + 2, Graphics.TOP | Graphics.LEFT);
                graphics.clipRect(x, y, width, h);
                graphics.setColor(255 << 16 | 255 << 8 | 255);
                // The white backing covers the full text height, and the clip set just above
                // limits it to h.
                graphics.fillRect(x, y, width, height);
                // Scrolling starts only once scrollY passes half the visible height, and it is
                // clamped so the last line stops at the bottom. Example: height 300, h 150 and
                // scrollRatio 128 give scrollY 150, so the text moves up 75.
                if (scrollY > h >> 1) {
                    scrollY -= h >> 1;
                    if (scrollY > height - h) {
                        scrollY = height - h;
                    }
                    y -= scrollY;
                }
                // Recursive draw in plain black mode 0; restoring the literal 2 drops any bits
                // above the low four, and color stays 0.
                mode = 0;
                color = 0;
                paint(graphics, x, y);
                mode = 2;
                // A full-screen clip lets panelImage be drawn at the bottom over whatever the text
                // left.
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(game.gameView.panelImage, 0, 208 - game.gameView.panelImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
            case 10:
                h = height > 176 ? 176 : height;
                scrollY = scrollRatio * height >> 8;
                // Opening animation: for scrollRatio 0 to 3 the box is 0, 1/4, 2/4 and 3/4 of h
                // tall.
                int h2 = scrollRatio < 4 ? h * scrollRatio >> 2 : h;
                x = 176 - width >> 1;
                y = 208 - h >> 1;
                // The top edge is built from 8 x 7 pieces of backgroundImage. Middle pieces show
                // its columns 8 to 15, the left cap columns 0 to 7 and the right cap columns 16 to
                // 23, each clipped separately with the clip reset afterwards.
                for (int j = 0; j < width + 8; j += 8) {
                    graphics.clipRect(x + j - 4, y - 9, 8, 7);
                    graphics.drawImage(game.backgroundImage, x + j - 12, y - 9, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }
                graphics.clipRect(x - 12, y - 9, 8, 7);
                graphics.drawImage(game.backgroundImage, x - 12, y - 9, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipW, clipH);
                graphics.clipRect(x + width + 4, y - 9, 8, 7);
                graphics.drawImage(game.backgroundImage, x + width - 12, y - 9, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipW, clipH);
                graphics.setColor(0);
                graphics.drawRect(x - 5, y - 2, width + 9, h2 + 4);
                graphics.setColor(238 << 16 | 204 << 8 | 136);
                graphics.fillRect(x - 4, y - 2, width + 8, h2 + 4);
                graphics.clipRect(x, y, width, h2);
                if (scrollY > h >> 1) {
                    scrollY -= h >> 1;
                    if (scrollY > height - h) {
                        scrollY = height - h;
                    }
                    y -= scrollY;
                }
                // Style 10 draws only the box, with no text.
                if ((mode & 0xF) == 3) {
                    mode = 0;
                    color = 0;
                    paint(graphics, x, y);
                    mode = 3;
                }
                break;
            case 4:
                // Text only, in a fixed colour with no frame; the mode is restored afterwards.
                mode = 0;
                color = 68 << 16 | 51 << 8 | 34;
                paint(graphics, x, y);
                mode = 4;
                break;
            case 5:
            case 6:
                // The widest line sets how far apart the brackets sit; unused zero entries past
                // lastLine do not change the maximum.
                int maxWidth = 0;
                for (int j = 0; j < lineWidths.length; j++) {
                    if (lineWidths[j] > maxWidth) {
                        maxWidth = lineWidths[j];
                    }
                }
                int s;
                if (waving) {
                    color = 255 << 16 | 255 << 8 | 255;
                    // Pulse: frameCount & 7 folds to 0..4, then (s - 2) >> 1 gives -1, -1, 0, 0,
                    // 1, moving the brackets one pixel in or out.
                    s = game.frameCount & 7;
                    if (s > 4) {
                        s = 8 - s;
                    }
                    s = s - 2 >> 1;
                } else {
                    color = (mode & 0xF) == 6 ? 136 << 16 | 102 << 8 | 68 : 0;
                    s = 0;
                }
                graphics.setColor(color);
                // Corner brackets around the text, pulsing outward when waving
                for (int corner = 0; corner < 4; corner++) {
                    // Corner bit 0 picks left (-1) or right (+1) and bit 1 picks top or bottom;
                    // each bracket is two 3 px arms pointing back toward the text.
                    int x2 = x + (width + 2 >> 1) + ((maxWidth + 8) * (((corner & 1) << 1) - 1) >> 1) + (((corner & 1) << 1) - 1) * s;
                    int y2 = y + (height + 4) * ((corner & 2) >> 1) + ((corner & 2) - 1) * s;
                    graphics.drawLine(x2, y2, x2 - 3 * (((corner & 1) << 1) - 1), y2);
                    graphics.drawLine(x2, y2, x2, y2 - 3 * ((corner & 2) - 1));
                }
                int mode0 = mode;
                mode = 0;
                // The text is inset 2 px inside the brackets, in the colour chosen above, or in
                // the sweep colours when waving.
                paint(graphics, x + 2, y + 2);
                mode = mode0;
                break;
            case 7:
                // Styles 7 and 8 draw only an 8 px wide outline of the widget's height, with no
                // text; style 7 has slanted ends.
                graphics.setColor(136 << 16 | 102 << 8 | 68);
                graphics.drawLine(x + 1, y + 2, x + 3, y);
                graphics.drawLine(x + 8 - 2, y + 2, x + 4, y);
                graphics.drawRect(x + 1, y + 3, 5, height - 7);
                graphics.drawLine(x + 1, y + height - 3, x + 3, y + height - 1);
                graphics.drawLine(x + 8 - 2, y + height - 3, x + 4, y + height - 1);
                break;
            case 8:
                graphics.setColor(68 << 16 | 51 << 8 | 34);
                graphics.drawRect(x, y, 7, height - 1);
                graphics.drawRect(x + 1, y + 1, 5, height - 3);
                break;
            case 9:
                // Same centring and scrolling as style 3, but without the box.
                h = height > 176 ? 176 : height;
                scrollY = scrollRatio * height >> 8;
                x = 176 - width >> 1;
                y = 208 - h >> 1;
                if (scrollY > h >> 1) {
                    scrollY -= h >> 1;
                    if (scrollY > height - h) {
                        scrollY = height - h;
                    }
                    y -= scrollY;
                }
                mode = 0;
                color = 68 << 16 | 51 << 8 | 34;
                paint(graphics, x, y);
                mode = 9;
                break;
        }
        // Restores the caller's clip, undoing the narrowing and style 2's full-screen clip.
        graphics.setClip(clipX, clipY, clipW, clipH);
    }
}
