/**
 * Lays out one rectangular block of tile rows. configure picks the width and row count, a random
 * size code, random grid cell variants, and a level value with a span (subPos to endPos). It also
 * places sprites along the width, and can add an upper prefix section whose lower rows are shifted
 * down by startShift. allocate must run first to size the grid, the placement buffer and the
 * occupancy buffer; configure then fills per-layout state from TileRenderer tables, and
 * checkCollision and getFloor read that state in 12-bit fixed-point coordinates anchored at startX
 * and endY. Placed sprites are kept as column/sprite byte pairs, with occupied marking taken
 * columns so later placements skip them. The static upperHit, ceilingOffset and scratch are shared
 * by every instance.
 */
public final class BlockLayout {
    /**
     * Written by checkCollision only when the upper box is hit: actor.bottom plus half the actor's
     * size, minus the ceiling coordinate, in the same fixed-point units.
     */
    public static int ceilingOffset;
    /**
     * Reset to 0 at the start of each checkCollision and set to 1 when the upper box reports an
     * overlap; being static, it reflects only the most recent call on any instance.
     */
    public static int upperHit;
    public int rowSlots;
    public int unusedI;
    public int unusedK;
    public int unusedL;
    public boolean flagAf = false;
    public static final int[] sizeCodes = new int[] {11, 12, 13, 14, 15, 20, 21, 28, 29, 30};
    public int paramP = 0;
    public int paramR = 0;
    public int paramQ = 0;
    public static final int[] setP = new int[] {1, 31};
    public static final int[] setQ = new int[] {1, 6, 24};
    public static final int[] setR = new int[] {22};
    public int startX;
    public int endY;
    public int width;
    public static final int[] modeSizes = new int[] {11, 20, 21, 28, 29, 30};
    public int capacity;
    public int levelValue;
    public int rowCount;
    public int subPos;
    public int endPos;
    public int sizeCode;
    public int totalRows;
    public static final int[] setS = new int[]{1, 3};
    public static final int[] setU = new int[]{23, 30, 37};
    public static final int[] setV = new int[]{11, 13, 15};
    public static final int[] setW = {2, 5, 8, 21, 25, 27, 33, 34, 36};
    public static final int[] setX = {5};
    public static final int[] setY = {2, 5, 8, 13, 14, 19, 21, 25, 27, 33, 34, 36};
    public static final int[] setZ = {7};
    public static final int[] setAA = {10, 12};
    public static final int[] setAB = {3, 5, 7, 9, 11};
    public static final int[] setAC = new int[] {1, 3, 9, 17, 19};
    public static final int[] nonAlignTable = new int[] {3, 10, 16, 17, 18, 24, 25, 26};
    public static final int[] alignedSet = new int[] {2, 3, 10, 16, 17, 18, 24, 25, 26};
    public static final int[] maxSet = new int[] {19, 27};
    public static final int[] stepSet = new int[] {4, 5, 6, 7, 8, 9};
    /**
     * Holds (column, sprite) byte pairs, item n at 2n and 2n+1; allocate sizes it to four times
     * widthLimit, so capacity is 2*widthLimit items.
     */
    public byte[] placedItems;
    public int mode;
    public int period;
    public static final int[] setAG = new int[] {23};
    public int spanWidth;
    public int sliceSize;
    public boolean flagN;
    public boolean flagM;
    public int placedCount;
    public int widthLimit;
    /**
     * One flag per column, set by drop for each column a sprite covers; the scan in configure only
     * places a sprite where all its columns are still 0.
     */
    public byte[] occupied;
    public int prefixCount;
    public int prefixBlocks;
    public int gridHeight;
    public int modeS;
    public int modeT;
    public int extraSpan;
    public int startShift;
    public byte[][] grid;
    public int tableIndex;
    public int unusedV;
    public boolean unusedFlag;
    /**
     * Candidate buffer for configure; at most ten entries are written per call (3+1+1+5 when the
     * first four groups all match).
     */
    public static int[] scratch = new int[96];

    public BlockLayout() {
    }

    // Stores position and sprite of a placed item and marks its columns as occupied.
    private void drop(TileRenderer ts, int w, int sprite) {
        // Items past capacity are skipped entirely, neither recorded nor marking columns. The
        // marking loop needs w plus the sprite width to stay within the occupied array.
        if (this.placedCount < this.capacity) {
            this.placedItems[this.placedCount << 1] = (byte)w;
            this.placedItems[(this.placedCount << 1) + 1] = (byte)sprite;
            int sw = ts.getSpriteWidth(sprite - 1);
            for (int i = 0; i < sw; i++)
                this.occupied[w + i] = 1;
            this.placedCount++;
        }
    }

    public final int checkCollision(Actor actor) {
        // Coordinates carry 12 fractional bits, so one column or row is 4096 units; e.g. width 10
        // puts right at startX + 40960.
        int right = this.startX + (this.width << 12);
        // Rows extend downward from endY, so bottom lies rowCount rows below it.
        int bottom = this.endY - (this.rowCount << 12);
        upperHit = 0;
        if (this.prefixCount > 0) {
            // Precedence makes this (prefixBlocks + 1) << 12, so the upper box spans
            // prefixBlocks+1 rows below endY; e.g. prefixBlocks 9 gives ceiling = endY - 40960.
            int ceiling = this.endY - (this.prefixBlocks + 1 << 12);
            // The remaining rows are tested startShift rows lower, leaving a gap of startShift
            // rows between ceiling and floor.
            int floor = ceiling - (this.startShift << 12);
            int lowerBottom = bottom - (this.startShift << 12);
            int res = GameScreen.overlap(actor, this.startX, ceiling, right, this.endY, false);    if (res > 0) {
                ceilingOffset = actor.bottom + (actor.size >> 1) - ceiling;
                upperHit = 1;    }
            // An upper hit wins; the lower box is tested only when the upper one reports no
            // overlap.
            if ( res > 0)
                return res;
            res = GameScreen.overlap(actor, this.startX, lowerBottom, right, floor, false);    if (res > 0)
                return res;
            return 0;
        } else {
            // Without a prefix the whole block is one box from bottom up to endY.
            return GameScreen.overlap(actor, this.startX, bottom, right, this.endY, false);
        }
    }

    public static final int getLimit() {
        return 18;
    }

    /**
     * Rebuilds all per-layout state for the given mode. TileRenderer turns w and h into column and
     * row counts, b and needh only affect the prefix, and yMod is added to its shift. allocate
     * must have been called with limits at least as large as the resulting width and rowCount.
     */
    public final void configure(TileRenderer ts, int w, int h, int mode, boolean b, int needh, int yMod) {
        this.mode = mode;
        this.flagN = false;
        this.flagM = false;
        for (int i = 0; i < this.width; i++)
            this.occupied[i] = 0;
        // a1 to a3 record whether mode+1 is in setU, setW or setY; a4 starts true and is cleared
        // only for modes in setAA, so a5 (the setAC group) applies only to setAA modes that match
        // none of the others.
        boolean a1 = false, a2 = false, a3 = false, a4 = true, a5 = true;
        for (int i = 0; i < this.setU.length; i++) {
            if (this.setU[i] != this.mode + 1)
				continue;
            a1 = true;
            break;
        }
        for (int i = 0; i < this.setW.length; i++) {
            if (this.setW[i] != this.mode + 1)
				continue;
            a2 = true;
            break;
        }
        for (int i = 0; i < this.setY.length; i++) {
            if (this.setY[i] != this.mode + 1)
				continue;
            a3 = true;
            break;
        }
		int j;
        for (j = 0; j < this.setAA.length; j++) {
            if (this.setAA[j] != this.mode + 1)
				continue;
            a4 = false;
            break;
        }
        a5 = !(a1 | a2 | a3 | a4);
        // Candidates from every matching group are appended to scratch, and one is then picked at
        // random.
        int cnt = 0;
        if (a1) {
            for (j = 0; j < this.setV.length; j++)
                this.scratch[cnt++] = this.setV[j];
        }
        if (a2) {
            for (j = 0; j < this.setX.length; j++)
                this.scratch[cnt++] = this.setX[j];
        }
        if (a3) {
            for (j = 0; j < this.setZ.length; j++)
                this.scratch[cnt++] = this.setZ[j];
        }
        if (a4) {
            for (j = 0; j < this.setAB.length; j++)
                this.scratch[cnt++] = this.setAB[j];
        }
        if (a5) {
            for (j = 0; j < this.setAC.length; j++)
                this.scratch[cnt++] = this.setAC[j];
        }

        j = this.scratch[TileRenderer.randomIndex(cnt)];
        // All candidates are odd, so (j-1)>>1 maps 1,3,5,... to 0,1,2,...; e.g. 13 gives sizeCode
        // 6. pack below is therefore true only when j was 1 or 3.
        this.sizeCode = j - 1 >> 1;
        boolean pack = false;
        for (int k = 0; k < this.setS.length; k++) {
            if (this.setS[k] != (this.sizeCode << 1) + 1)
				continue;
            pack = true;
            break;
        }
        this.width = ts.getStepSize(this.mode, w);
        this.rowCount = ts.getStep(this.mode, h);
        int rs = ts.getRowSpan(this.mode);
        int tst = 8 - TileRenderer.randomIndex(6);
        // Every cell is cleared first; when the mode has more than one row variant, some cells get
        // a random variant instead.
        for (int u = 0; u < this.rowCount; u++) {
            for (int v = 0; v < this.width; v++) {
                this.grid[u][v] = 0;
                if (rs > 1 && TileRenderer.randomIndex(tst) <= 0)
                    this.grid[u][v] = (byte)TileRenderer.randomIndex(rs);
            }
        }
        this.tableIndex = ts.tileOffsets[this.mode << 1];
        // Each tileData record is five bytes: sliceSize, spanWidth, then paramP, paramQ and paramR
        // read unsigned.
        int idx = this.tableIndex * 5;
        this.sliceSize = ts.tileData[idx++];
        this.spanWidth = ts.tileData[idx++];
        this.paramP = ts.tileData[idx++] & 0xff;
        this.paramQ = ts.tileData[idx++] & 0xff;
        this.paramR = ts.tileData[idx] & 0xff;
        this.modeS = ts.typeData[ts.typeIndex[this.mode]] & 0xff;
        this.modeT = ts.typeData[ts.typeIndex[this.mode] + 1] & 0xff;
        int modeU = ts.typeData[ts.typeIndex[this.mode] + 2] & 0xff;
        // Only modeS 4 and 5 set extraSpan; for other modes it keeps its previous value. Example:
        // width 16 with modeS 4 gives 16 - 8 + 2 = 10.
        if (this.modeS == 5)
            this.extraSpan = this.width >> 3;
        else if (this.modeS == 4)
            this.extraSpan = this.width - (this.width >> 1) + (this.width >> 3);
        if (isCode18(this.mode)) {
            this.flagN = false;
            this.flagM = true;
        }
        this.prefixCount = 0;
        this.placedCount = 0;
        // This is the same modeS/paramR/modeT test as isSpecialMode, further gated by b and by at
        // least five rows.
        int pw = b && this.modeS == 0 && this.paramR == 2 && this.modeT == 0 ? 1 : 0;
        if (pw != 0) {
            if (this.rowCount < 5)
                pw = 0;
        }
        // Clears prefixBlocks and startShift so that totalRows and the collision code see zero
        // shift when no prefix is built.
        this.startShift = (this.prefixBlocks = this.startShift = 0);
        if (pw != 0) {
            int i = this.spanWidth - 1;
            // prefixBlocks becomes the largest multiple of spanWidth-1 not above needh-1, but at
            // least one step; e.g. spanWidth 4 and needh 10 give i 3, k 3 and prefixBlocks 9.
            int k = (needh - 1) / i;
            if (k < 1)
                k = 1;
            // prefixCount is 1-based so that any nonzero value signals a prefix; rowIndex is
            // therefore read at prefixCount-1.
            this.prefixCount = TileRenderer.randomIndex(ts.colCount);
			this.prefixCount++;
            this.prefixBlocks = k * i;
            this.startShift = ts.rowData[ts.rowIndex[this.prefixCount - 1] * 5 + 1] + yMod;
        }
        this.levelValue = 0;
        if (this.modeS == 0 || modeU == 1) {
            // mark is the odds divisor for the scan below; when tst2 holds, it drops by 2 and the
            // scan picks from maxSet.
            int mark = 3 + TileRenderer.randomIndex(4);
            int k = TileRenderer.randomIndex(5);
            boolean tst2 = k <= 0;
            if (tst2)
                mark -= 2;
            boolean tst4 = false;
            for (int l = 0; l < this.setQ.length; l++) {
                if (this.setQ[l] != this.mode + 1)
					continue;
                tst4 = true;
                break;
            }
            // Takes a full-width span with a modeSizes value; packed size codes, modeT 1 and modeU
            // 1 always take the setP branch instead.
            if (TileRenderer.randomIndex(2) <= 0 && this.modeT != 1 && !pack && modeU == 0) {
                this.levelValue = this.modeSizes[TileRenderer.randomIndex(this.modeSizes.length)];
                this.subPos = 0;
                this.endPos = this.width;
            } else {
                this.levelValue = this.setP[TileRenderer.randomIndex(this.setP.length)];
                this.subPos = 0;
                if (modeU == 0) {
                    k = this.width;
                    // Usually the span is cut to 5 + randomIndex(width-5) columns; otherwise it
                    // stays full width.
                    tst = TileRenderer.randomIndex(5);
                    boolean tst5 = tst <= 0;
                    if (!tst5)
					{
                        k = this.width;
						tst = 5;
                        tst = TileRenderer.randomIndex(k - tst);
                        k = 5 + tst;
                    }
                    tst = this.width - k;
                    // A one-column remainder is folded back into the span.
                    if (tst == 1)
                        k = this.width;
                    this.endPos = k;
                    if (this.endPos < this.width) {
                        tst = this.width - this.endPos;
                        // Example: width 12 with k 9 leaves 3 columns, so subPos is
                        // randomIndex(3); a two-column remainder is always split one on each side.
                        if (tst == 2)
                            this.subPos = 1;
                        else
                            this.subPos = TileRenderer.randomIndex(this.width - this.endPos);
                    }
                } else {
                    this.endPos = this.width;
                }
            }
            if (modeU == 1) {
                if (TileRenderer.randomIndex(4) <= 0) {
                    int sel = TileRenderer.randomIndex(this.setR.length);
                    int sv = this.setR[sel];
                    int ns = ts.getSpriteWidth(sv - 1);
                    tst = this.width;
                    tst -= 2;
                    tst -= ns;
                    k = TileRenderer.randomIndex(tst);
                    // The column is randomIndex(width-2-spriteWidth) plus one, so this sprite
                    // never starts at column 0.
                    drop(ts, k + 1, sv);
                }
            }
            if (this.modeT != 1 && modeU == 0) {
                // alignedSet is nonAlignTable plus sprite 2; modes listed in nonAlignTable use the
                // table without it.
                int[] on = this.alignedSet;
                boolean nonAligned = false;
                for (int l = 0; l < this.nonAlignTable.length; l++) {
                    if (this.nonAlignTable[l] != this.mode + 1)
                        continue;
                    nonAligned = true;
                    break;
                }
                if (nonAligned)
                    on = this.nonAlignTable;
                int gap = this.width;
                tst = TileRenderer.randomIndex(this.stepSet.length);
                int starSprite = this.stepSet[tst];
                int wide = ts.getSpriteWidth(starSprite - 1);
                // Example: width 20 with starsTop 2 gives starsBottom 4; with 2 stars x is 8, and
                // they land at columns 2 and 17 (20-2-1).
                int maxStars = this.width >> 2;
                if (maxStars < 2)
                    maxStars = 2;
                int starsTop = TileRenderer.randomIndex(maxStars);
                starsTop++;
                int starsBottom = starsTop << 1;
                // The count is made even and at least 2, so stars come in left/right pairs.
                int stars = TileRenderer.randomIndex((this.width - starsBottom) / (wide * 3) + 1) + 1;
                if (stars % 2 == 1)
                    stars--;
                if (stars < 2) {
                    stars = 2;
                }
                if (stars > 0) {
                    int x = (this.width - starsBottom) / stars;
                    int top = starsTop;
                    int bottom = gap - starsTop - 1;
                    int topCount = 0, bottomCount = 0;
                    // Stars are placed alternately from the left and the right edge.
                    if (stars == 1)
                        drop(ts, this.width >> 1, starSprite);
                    else if (stars > 0) {
                        for (int u = 0; u < stars; u++) {
                            if (u % 2 == 0)
                                drop(ts, top + x * topCount++, starSprite);
                            else
                                drop(ts, bottom - x * bottomCount++, starSprite);
                        }
                    }
                }
                int o = 0;
                // Walks the columns left to right, and a randomIndex(mark) result of zero starts a
                // placement attempt at the current column.
                while (o < gap) {
                    boolean usedRare = false;
                    if (TileRenderer.randomIndex(mark) <= 0) {
                        int curOn;
                        // tst4 allows one setR sprite per call, because it is cleared once such a
                        // sprite is placed.
                        if (tst4 && TileRenderer.randomIndex(4) <= 0) {
                            curOn = this.setR[TileRenderer.randomIndex(this.setR.length)];
                            usedRare = true;
                        } else if (tst2) {
                            curOn = this.maxSet[TileRenderer.randomIndex(this.maxSet.length)];
                        } else {
                            curOn = on[TileRenderer.randomIndex(on.length)];
                        }
                        int ns1 = ts.getSpriteWidth(curOn - 1);
                        // Ends the whole scan once a sprite would reach the last column, so these
                        // sprites never cover column width-1.
                        if (o + ns1 >= this.width)
                            break;
                        tst = 0;
                        for (k = 0; k < ns1; k++)
                            if (this.occupied[o + k] == 0)
                                ++tst;
                        // A sprite is placed only if all ns1 columns are free of stars and earlier
                        // items; the next attempt starts zero or one column after it.
                        if (tst == ns1) {
                            drop(ts, o, curOn);
                            o += TileRenderer.randomIndex(2) + ns1;
                            if (usedRare)
                                tst4 = false;
                            continue;
                        }
                        o++;
                        continue;
                    }
                    o++;
                }
            }
        } else if ((this.modeS == 1) | (this.modeS == 3)) {
            this.levelValue = this.sizeCodes[TileRenderer.randomIndex(this.sizeCodes.length)];
            this.subPos = 0;
            this.endPos = this.width;
        } else if (this.modeS == 2) {
            // Places two setAG sprites symmetrically, one fifth of the inner width in from columns
            // 2 and width-2; e.g. width 14 gives sh 10, bs 2 and columns 4 and 10.
            int sprite = setAG[0];
            int sh = this.width - 4;
            int bs = sh / 5;
            drop(ts, 2 + bs, sprite);
            drop(ts, 2 - bs + sh, sprite);
        }
        this.period = ts.getOverlayRows(this.sizeCode << 1);
        int maxHeightP = this.rowCount - 1;
        if (this.prefixCount > 0)
            maxHeightP += this.startShift;
        // Counts how many overlays of period rows fit in rowCount-1 rows, plus startShift when
        // there is a prefix; totalRows below adds startShift, which is zero without a prefix.
        this.rowSlots = maxHeightP / period;
        this.totalRows = this.rowCount + this.startShift;
    }

    /**
     * With a prefix the result equals floor in checkCollision, the top edge of the shifted lower
     * box; otherwise it is endY.
     */
    public final int getFloor() {
        if (this.prefixCount > 0)
            return (this.endY - (this.prefixBlocks + this.startShift + 1 << 12));
        return this.endY;
    }

    public final void allocate(int w, int h) {
        this.widthLimit = w;
        this.gridHeight = h;
        // One row and one column beyond the given limits.
        this.grid = new byte[this.gridHeight + 1][this.widthLimit + 1];
        // Addition binds tighter than the shift, so this is (w+w)<<1 = 4w bytes, room for 2w
        // pairs.
        this.placedItems = new byte[this.widthLimit + this.widthLimit << 1];
        this.occupied = new byte[this.widthLimit];
        this.placedCount = 0;
        this.capacity = this.placedItems.length >> 1;
    }

    /**
     * Reads the mode's fifth tileData byte (paramR in configure) and its first two typeData bytes
     * (modeS, modeT) to test the prefix condition without configuring.
     */
    public static final boolean isSpecialMode(TileRenderer ts, int m) {
        int idx = ts.tileOffsets[m << 1];
        idx *= 5;
        idx++;
        idx++;
        idx++;
        idx++;
        int v = ts.tileData[idx] & 0xff;
        int s = ts.typeData[ts.typeIndex[m]] & 0xff;
        int t = ts.typeData[ts.typeIndex[m] + 1] & 0xff;
        if (s == 0 && v == 2 && t == 0)
            return true;
        return false;
    }

    /**
     * configure uses this to set flagM.
     */
    public static final boolean isCode18(int mode) {
        return mode == 18;
    }
}
