/*
 * Parses one binary sprite block and draws its part groups with the shared GameCanvas.graphics.
 * load must run first; it fills five tables in a fixed order: image ids, primitives, image slices,
 * part groups and action frames. drawFrame walks every part of one group, resolving each to a
 * primitive or an image slice, applies flip and rotation offsets, skips parts off a 240x320
 * screen, clips and draws; layoutPart repeats the same placement for one part without drawing. All
 * working values live in static fields shared by every instance, and layoutPart and getFrameBox
 * both return the same static resultBox array, which the next call overwrites.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵数据：读取并绘制基础图形、图片切片、部件组与动作帧。
 */
public final class SpriteData {
    // 切片组到图片数组下标的映射表
    private int[] imageIds;

    // 基础图形 (类型位, 宽, 高)
    private short[] primitives;
    /**
     * One colour per primitive, indexed by primitive number and passed straight to setColor.
     */
    private int[] primitiveColors;
    /**
     * One row per slice set; a row holds x, y, width and height for each slice, and part type t
     * reads row t - 1.
     */
    short[][] shapeVertices;
    
    /**
     * Four shorts per group, filled only for groups whose flag byte has 0x80; others stay zero.
     */
    short[] groupBoxes;
    byte[] groupAttackBoxes;
    /**
     * Per group, vertexIndexes holds three shorts per part (flip mode, x offset, y offset) and
     * vertexPointIndexes holds one index per part into either primitives or the slice row.
     */
    private short[][] vertexIndexes, vertexPointIndexes;
    private byte[][] vertexTypes;
    
    // 每个动作帧的点坐标 (x, y)
    short[][] pointData;
    /**
     * pointCounts holds each frame's point total and frameFlags its flag byte, both one entry per
     * frame.
     */
    byte[] pointCounts, frameFlags;
    /**
     * Four shorts per frame, read unconditionally and handed out by getFrameBox.
     */
    short[] frameBoxes;

    /**
     * Static scratch counters used only while loading; after load they hold values from the frame
     * section.
     */
    private static int count = 0, rowCount = 0, partCount = 0, flagBits = 0;

    private static int imageWidth, imageHeight;
    private static int dataOffset, mirrorMode, clipX, clipY, partWidth, partHeight;
    private static int drawWidth, drawHeight, drawX, drawY;
    /**
     * Returned by layoutPart and getFrameBox, so a caller must copy the four values before the
     * next call to either method.
     */
    private static int[] resultBox = new int[4];
    private static short[] currentVertices = null, currentPointIndexes = null;
    private static byte[] currentTypes = null; // 0 为基础图形, >0 为切片组编号 (从 1 开始)

    /**
     * A truncated stream throws IOException partway, leaving earlier tables replaced and later
     * ones from any previous load.
     */
    public final void load(DataInputStream stream) throws IOException {
        byte imageCount;
        
        // 1. 图片下标表
        if ((imageCount = stream.readByte()) > 0) {
            // A count of zero or less leaves imageIds null, so only primitive parts can then be
            // drawn.
            this.imageIds = new int[imageCount];
            for (int i = 0; i < imageCount; ++i) {
                this.imageIds[i] = stream.readByte();
            }
        } else {
            this.imageIds = null;
        }
        
        // 2. 基础图形
        count = stream.readUnsignedShort();
        // Stride 3 per primitive: type bits, width, height.
        this.primitives = new short[count * 3];
        this.primitiveColors = new int[count];
        for (int i = 0; i < count; ++i) {
            this.primitives[i * 3] = stream.readShort(); // 图形类型位
            this.primitives[i * 3 + 1] = stream.readShort();
            this.primitives[i * 3 + 2] = stream.readShort();
            this.primitiveColors[i] = stream.readInt();          // 颜色
        }
        
        // 3. 图片切片矩形 (x, y, w, h)
        count = stream.readUnsignedShort();
        this.shapeVertices = new short[count][];
        for (int i = 0; i < count; ++i) {
            rowCount = stream.readShort();
            // Four shorts per slice, so a set of 3 slices takes 12 entries.
            this.shapeVertices[i] = new short[rowCount << 2]; // 每个切片 4 个值
            for (int j = 0; j < rowCount; ++j) {
                this.shapeVertices[i][j * 4] = stream.readShort();
                this.shapeVertices[i][j * 4 + 1] = stream.readShort();
                this.shapeVertices[i][j * 4 + 2] = stream.readShort();
                this.shapeVertices[i][j * 4 + 3] = stream.readShort();
            }
        }
        
        // 4. 部件组
        count = stream.readUnsignedShort();
        this.groupBoxes = new short[count << 2];
        // groupAttackBoxes holds a four-byte box per group, matching groupBoxes. Groups without flag
        // 0x40 or 0x80 keep zeros.
        this.groupAttackBoxes = new byte[count << 2];
        this.vertexIndexes = new short[count][];
        this.vertexPointIndexes = new short[count][];
        this.vertexTypes = new byte[count][];
        
        for (int i = 0; i < count; ++i) {
            // The flag byte decides which optional boxes follow this group's parts.
            flagBits = stream.readUnsignedByte();
            partCount = stream.readShort();
            
            this.vertexTypes[i] = new byte[partCount];
            this.vertexPointIndexes[i] = new short[partCount];
            // Three shorts per part, so 5 parts take 15 entries.
            this.vertexIndexes[i] = new short[partCount * 3];
            
            for (int j = 0; j < partCount; ++j) {
                this.vertexTypes[i][j] = stream.readByte();
                this.vertexPointIndexes[i][j] = stream.readShort();
                for (int k = 0; k < 3; ++k) {
                    this.vertexIndexes[i][j * 3 + k] = stream.readShort();
                }
            }
            
            // 标志位 0x80: 附带 4 个包围框值
            if ((flagBits & 0x80) != 0) { 
                for (int j = 0; j < 4; ++j) {
                    this.groupBoxes[(i << 2) + j] = stream.readShort();
                }
            }
            
            // 标志位 0x40: 附带 4 个字节的攻击框
            if ((flagBits & 0x40) != 0) {
                // Group i owns bytes i*4 to i*4+3, so group 2 fills bytes 8 to 11.
                stream.readFully(this.groupAttackBoxes, i << 2, 4);
            }
        }
        
        // 5. 动作帧
        count = stream.readUnsignedShort();
        this.pointCounts = new byte[count];
        this.pointData = new short[count][];
        this.frameFlags = new byte[count];
        this.frameBoxes = new short[count << 2];

        for (int i = 0; i < count; ++i) {
            // Read unsigned, so a frame can list 0 to 255 points.
            partCount = stream.readUnsignedByte();
            this.pointCounts[i] = (byte) partCount;
            
            // 每个点两个坐标
            this.pointData[i] = new short[partCount << 1];
            for (int j = 0; j < partCount; ++j) {
                this.pointData[i][j << 1] = stream.readShort();
                this.pointData[i][(j << 1) + 1] = stream.readShort();
            }
            
            this.frameFlags[i] = (byte) stream.readUnsignedByte();
            
            for (int j = 0; j < 4; ++j) {
                this.frameBoxes[(i << 2) + j] = stream.readShort();
            }
        }
    }

    /** 提取特定帧具体的单一节点跟踪 X 坐标参数 | Pull exact tracked X component from a frame. */
    public final int getPointX(int actionSequence, int pointIndex) {
        // Masking with 0xffff reads the stored short as unsigned, so a stored -1 returns 65535;
        // point 2 reads element 4.
        return this.pointData[actionSequence][pointIndex << 1] & 0xffff;
    }

    /**
     * 将此部件组绘制到全局画布 | Draws all parts of a group onto the global graphics context.
     */
    public final void drawFrame(Image[] images, int originX, int originY, int sequenceIndex) {
        // sequenceIndex selects a part group here, not an action frame; the clip region set for
        // the last drawn part stays on the graphics context after return.
        currentVertices = this.vertexIndexes[sequenceIndex];
        currentTypes = this.vertexTypes[sequenceIndex];
        currentPointIndexes = this.vertexPointIndexes[sequenceIndex];

        // The loop steps by the three-short part record, so i / 3 is the part number.
        for (int i = 0; i < currentVertices.length; i += 3) {
            // type=0 代表基础图形，大于0代表该部件由图片切片绘制
            if (currentTypes[i / 3] == 0) {
                // Primitives have no source offset, so clipX and clipY stay 0 and the shape lands
                // exactly at drawX, drawY.
                dataOffset = (currentPointIndexes[i / 3] & 0xffff) * 3;
                mirrorMode = 0;
                clipX = 0;
                clipY = 0;
                partWidth = this.primitives[dataOffset + 1];
                partHeight = this.primitives[dataOffset + 2];
            } else {
                // For a part of type 2 with index 5, the slice values start at offset 20 of row 1.
                dataOffset = (currentPointIndexes[i / 3] & 0xffff) << 2;
                mirrorMode = currentVertices[i] & 0xffff; // 切片翻转标识码
                clipX = this.shapeVertices[currentTypes[i / 3] - 1][dataOffset];
                clipY = this.shapeVertices[currentTypes[i / 3] - 1][dataOffset + 1];
                partWidth = this.shapeVertices[currentTypes[i / 3] - 1][dataOffset + 2];
                partHeight = this.shapeVertices[currentTypes[i / 3] - 1][dataOffset + 3];
            }

            // 加上部件偏移 | Compute rendering coordinates with delta offsets.
            drawX = originX;
            drawY = originY;
            drawX += currentVertices[i + 1];
            drawY += currentVertices[i + 2];
            
            // Bit 4 swaps width and height; with it clear, bits 1 and 2 pull the anchor left and
            // up so the part extends back from it, e.g. mode 1, width 30, drawX 100 gives 70. With
            // bit 4 set, bit 1 clear shifts left by the height instead.
            if ((mirrorMode & 4) != 0) {
                if ((mirrorMode & 1) == 0) drawX -= partHeight;
                if ((mirrorMode & 2) != 0) drawY -= partWidth;
                drawWidth = partHeight;
                drawHeight = partWidth;
            } else {
                if ((mirrorMode & 1) != 0) drawX -= partWidth;
                if ((mirrorMode & 2) != 0) drawY -= partHeight;
                drawWidth = partWidth;
                drawHeight = partHeight;
            }
            
            // 将翻转标志换算为绘制所用的变换编号
            switch (mirrorMode) {
                case 1: mirrorMode = 2; break;
                case 2: mirrorMode = 1; break;
                case 3: mirrorMode = 3; break;
                case 4: mirrorMode = 5; break;
                case 5: mirrorMode = 4; break;
                case 6: mirrorMode = 7; break;
                case 7: mirrorMode = 6; break;
                default: mirrorMode = 0; break;
            }
            
            if (currentTypes[i / 3] > 0) {
                // imageIds turns slice set t into an index in images, via entry t - 1.
                imageWidth = images[this.imageIds[currentTypes[i / 3] - 1]].getWidth();
                imageHeight = images[this.imageIds[currentTypes[i / 3] - 1]].getHeight();
                
                // 切片超出图片时裁短，裁空则跳过 | Limit dimensions against out-of-bounds requests.
                if (clipX + partWidth > imageWidth) partWidth = imageWidth - clipX;
                if (clipY + partHeight > imageHeight) partHeight = imageHeight - clipY;
                if (partWidth <= 0 || partHeight <= 0) continue;
            }
            
            // 不在 240x320 屏幕内的部件跳过绘制
            if (drawY > 320 || drawY + drawHeight < 0 || drawX > 240 || drawX + drawWidth < 0) {
                continue;
            }
            
            // 设定裁剪区域 | Apply the clip region.
            if (drawY + drawHeight > 320) {
                GameCanvas.graphics.setClip(drawX, drawY, drawWidth, 320 - drawY);
            } else if (drawY < 0) {
                GameCanvas.graphics.setClip(drawX, 0, drawWidth, drawHeight + drawY);
            } else {
                GameCanvas.graphics.setClip(drawX, drawY, drawWidth, drawHeight);
            }
             
            if (currentTypes[i / 3] == 0) {
                // 绘制基础图形 | Handle geometric primitives rendering.
                GameCanvas.graphics.setColor(this.primitiveColors[currentPointIndexes[i / 3]]);
                
                // 位 1：线段
                // 位 2：矩形边框
                // 位 4：椭圆边框
                // 位 8：圆角矩形边框
                // 位 16：填充矩形
                // 位 32：填充椭圆
                // 位 64：填充圆角矩形
                if ((this.primitives[dataOffset] & 1) != 0) { // 线段绘制 | Line segment
                    GameCanvas.graphics.drawLine(drawX - clipX, drawY - clipY, 
                            drawX - clipX + this.primitives[dataOffset + 1] - 1, 
                            drawY - clipY + this.primitives[dataOffset + 2] - 1);
                } else if ((this.primitives[dataOffset] & 2) != 0) { // 矩形轮廓 | Rectangle frame
                    GameCanvas.graphics.drawRect(drawX - clipX, drawY - clipY, 
                            this.primitives[dataOffset + 1] - 1, 
                            this.primitives[dataOffset + 2] - 1);
                } else if ((this.primitives[dataOffset] & 4) != 0) { // 椭圆边线 | Elliptical ring
                    GameCanvas.graphics.drawArc(drawX - clipX, drawY - clipY, 
                            this.primitives[dataOffset + 1] - 1, 
                            this.primitives[dataOffset + 2] - 1, 0, 360);
                } else if ((this.primitives[dataOffset] & 8) != 0) { // 圆角边框 | Round rectangle frame
                    GameCanvas.graphics.drawRoundRect(drawX - clipX, drawY - clipY, 
                            this.primitives[dataOffset + 1] - 1, 
                            this.primitives[dataOffset + 2] - 1, 4, 4);
                } else if ((this.primitives[dataOffset] & 16) != 0) { // 实心矩形 | Solid rectangle
                    GameCanvas.graphics.fillRect(drawX - clipX, drawY - clipY, 
                            this.primitives[dataOffset + 1] - 1, 
                            this.primitives[dataOffset + 2] - 1);
                } else if ((this.primitives[dataOffset] & 32) != 0) { // 实心圆形 | Solid ellipse
                    GameCanvas.graphics.fillArc(drawX - clipX, drawY - clipY, 
                            this.primitives[dataOffset + 1] - 1, 
                            this.primitives[dataOffset + 2] - 1, 0, 360);
                } else if ((this.primitives[dataOffset] & 64) != 0) { // 实心圆角矩形 | Solid round rect
                    GameCanvas.graphics.fillRoundRect(drawX - clipX, drawY - clipY, 
                            this.primitives[dataOffset + 1] - 1, 
                            this.primitives[dataOffset + 2] - 1, 4, 4);
                }
            } else {
                // 绘制图片切片 | Draw an image slice.
                if (mirrorMode == 0) {
                    GameCanvas.graphics.drawImage(images[this.imageIds[currentTypes[i / 3] - 1]], 
                            drawX - clipX, drawY - clipY, Graphics.TOP | Graphics.LEFT);
                } else {
                    GameCanvas.drawRegionPiece(GameCanvas.graphics, images[this.imageIds[currentTypes[i / 3] - 1]], 
                            clipX, clipY, partWidth, partHeight, mirrorMode, drawX, drawY, 
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * 计算单个部件的屏幕矩形 (x, y, w, h) | Computes the rectangle of a single part.
     */
    final int[] layoutPart(int originX, int originY, int sequenceIndex, int partIndex) {
        // Applies the same placement as drawFrame for one part, without trimming against the
        // image, screen culling or transform renumbering, and returns the shared resultBox.
        currentVertices = this.vertexIndexes[sequenceIndex];
        currentPointIndexes = this.vertexPointIndexes[sequenceIndex];
        currentTypes = this.vertexTypes[sequenceIndex];
        
        if (currentTypes[partIndex] == 0) {
            dataOffset = (currentPointIndexes[partIndex] & 0xffff) * 3;
            mirrorMode = 0;
            partWidth = this.primitives[dataOffset + 1];
            partHeight = this.primitives[dataOffset + 2];
        } else {
            dataOffset = (currentPointIndexes[partIndex] & 0xffff) << 2;
            mirrorMode = currentVertices[partIndex * 3] & 0xffff;
            partWidth = this.shapeVertices[currentTypes[partIndex] - 1][dataOffset + 2];
            partHeight = this.shapeVertices[currentTypes[partIndex] - 1][dataOffset + 3];
        }
        
        drawX = originX;
        drawY = originY;
        drawX += currentVertices[partIndex * 3 + 1];
        drawY += currentVertices[partIndex * 3 + 2];
        
        if ((mirrorMode & 4) != 0) {
            if ((mirrorMode & 1) == 0) drawX -= partHeight;
            if ((mirrorMode & 2) != 0) drawY -= partWidth;
            drawWidth = partHeight;
            drawHeight = partWidth;
        } else {
            if ((mirrorMode & 1) != 0) drawX -= partWidth;
            if ((mirrorMode & 2) != 0) drawY -= partHeight;
            drawWidth = partWidth;
            drawHeight = partHeight;
        }
        
        resultBox[0] = drawX;
        resultBox[1] = drawY;
        resultBox[2] = drawWidth;
        resultBox[3] = drawHeight;
        
        return resultBox;
    }

    /**
     * 返回动作帧的包围框 | Returns the bounding box of a frame.
     */
    final int[] getFrameBox(int sequenceIndex) {
        // Here sequenceIndex is an action frame index, with four shorts per frame.
        resultBox[0] = this.frameBoxes[sequenceIndex << 2];
        resultBox[1] = this.frameBoxes[(sequenceIndex << 2) + 1];
        resultBox[2] = this.frameBoxes[(sequenceIndex << 2) + 2];
        resultBox[3] = this.frameBoxes[(sequenceIndex << 2) + 3];
        return resultBox;
    }
}
