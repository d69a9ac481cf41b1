import javax.microedition.lcdui.Image;

public class GameScreen  implements Drawable
{	
    GameCanvas canvas; // Ссылка на основной холст игры

    byte mode;
    Image[][] sprites; // Листы спрайтов по типам объектов
    Image[] images; // Массив изображений

    byte mapWidth; // Ширина игровой карты
    byte[] tiles; // Массив тайлов игровой карты
    byte[] tileFlags;

    int minx, miny, maxx, maxy;

    int offsetX2, offsetY; // Смещения вывода на экран
    int cameraX, cameraY; // Позиция камеры

    static final int tileSize = 16;
    public static int checkKeyA = 29011;

    Unit[] enemies; // Массив монстров на карте
    Unit[] npcs; // Массив нпс

    byte[][] animFrames; // Параметры анимаций
    byte[][] animData; // Кадры и смещения частей анимаций

    int actionDelay;
    boolean isChanneling;

    Effect[] effects; // Массив эффектов
    Actor hero; // Главный герой

    int comboCount = 0; // Счетчик комбо-атак
    int idleTimer = 20; // Таймер ожидания героя
    int flashCount = 0;

    static final byte LAST_TILE = 9;

    GameData data; // Ссылка на данные игры

    int[] cooldowns;
    static final byte ACTION_WAIT = 2;
    int[] chestIds;
    int lastBonus;
    byte markerIcon;
    byte statusFlag;

    static final byte DEFAULT_LIMIT = 40;

    public static int checksum5 = 20877;

    public static int checksum6 = 35450;

    public static int checksum7 = 43088;

    /**
     * Fires the skill pieces for sprite variant v on animation frame i. Variants 14–17, 41–44 and
     * 57–60 hold one id per hero direction, so the effect id is the range start plus
     * hero.direction. Does nothing when checksum6 differs from GuardTable.values[6].
     */
    private void spawnSkillEffects(byte v, int i) {
        if(checksum6!=GuardTable.values[6]) return;
        int z = calcBattleResult(0);
        int dx = 0;
        int dy = 0;
        
        switch(hero.direction)
        {
            case 0: dx = -1; dy = 1; break;
            case 1: dx = 1; dy = 1; break;
            case 2: dx = 1; dy = 1; break;
            case 3: dx = -1; dy = 1; break;
        }
        
        if(v>=14 && v<=17)
        {
            if(i==3)
            {
                playEffect(2,2);
                if(hero.direction==0)
                {
                    // Two side pieces start diagonally next to the hero, with opposite offsets (+8
                    // and -8) that point toward the hero's column. Only the centre piece carries
                    // the damage z; the side pieces carry 0.
                    spawnEffect(10+hero.direction, hero.col-1,hero.row+1, 8, -4, hero.direction, 0);
                    spawnEffect(10+hero.direction, hero.col+1,hero.row+1, -8, -4, hero.direction, 0);
                    spawnEffect(10+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
                else if(hero.direction==1)
                {
                    spawnEffect(10+hero.direction, hero.col-1,hero.row-1, 4, 8, hero.direction, 0);
                    spawnEffect(10+hero.direction, hero.col-1,hero.row+1, 4, -8, hero.direction, 0);
                    spawnEffect(10+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
                else if(hero.direction==2)
                {
                    spawnEffect(10+hero.direction, hero.col-1,hero.row-1, 8, 4, hero.direction, 0);
                    spawnEffect(10+hero.direction, hero.col+1,hero.row-1, -8, 4, hero.direction, 0);
                    spawnEffect(10+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
                else if(hero.direction==3)
                {
                    spawnEffect(10+hero.direction, hero.col+1,hero.row-1, -4, 8, hero.direction, 0);
                    spawnEffect(10+hero.direction, hero.col+1,hero.row+1, -4, -8, hero.direction, 0);
                    spawnEffect(10+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
            }
        }
        else if(v>=41 && v<=44)
        {
            if(i==2)
            {
                playEffect(2,2);
                if(hero.direction==0)
                {
                    spawnEffect(37+hero.direction, hero.col-1,hero.row+1, 8, -4, hero.direction, 0);
                    spawnEffect(37+hero.direction, hero.col+1,hero.row+1, -8, -4, hero.direction, 0);
                    spawnEffect(37+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
                else if(hero.direction==1)
                {
                    spawnEffect(37+hero.direction, hero.col-1,hero.row-1, 4, 8, hero.direction, 0);
                    spawnEffect(37+hero.direction, hero.col-1,hero.row+1, 4, -8, hero.direction, 0);
                    spawnEffect(37+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
                else if(hero.direction==2)
                {
                    spawnEffect(37+hero.direction, hero.col-1,hero.row-1, 8, 4, hero.direction, 0);
                    spawnEffect(37+hero.direction, hero.col+1,hero.row-1, -8, 4, hero.direction, 0);
                    spawnEffect(37+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
                else if(hero.direction==3)
                {
                    spawnEffect(37+hero.direction, hero.col+1,hero.row-1, -4, 8, hero.direction, 0);
                    spawnEffect(37+hero.direction, hero.col+1,hero.row+1, -4, -8, hero.direction, 0);
                    spawnEffect(37+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
            }
        }
        else if(v>=47 && v<=50)
        {
            if(i==14)
            {
                playEffect(2,2);
            }
            else if(i==15) // удар по линиям до края области
            {
                // Each variant hits a strip three cells wide, running from next to the hero out to
                // the area bound: 47 up to miny, 48 right to maxx, 49 down to maxy, 50 left to
                // minx.
                if(v==47)
                {
                    damageRange(hero.col-1,miny,hero.col-1,hero.row-1, z);
                    damageRange(hero.col,miny,hero.col,hero.row-1, z);
                    damageRange(hero.col+1,miny,hero.col+1,hero.row-1, z);
                }
                else if(v==48)
                {
                    damageRange(hero.col+1,hero.row-1,maxx,hero.row-1, z);
                    damageRange(hero.col+1,hero.row,maxx,hero.row, z);
                    damageRange(hero.col+1,hero.row+1,maxx,hero.row+1, z);
                }
                else if(v==49)
                {
                    damageRange(hero.col-1,hero.row+1,hero.col-1,maxy, z);
                    damageRange(hero.col,hero.row+1,hero.col,maxy, z);
                    damageRange(hero.col+1,hero.row+1,hero.col+1,maxy, z);
                }
                else if(v==50)
                {
                    damageRange(minx,hero.row-1,hero.col-1,hero.row-1, z);
                    damageRange(minx,hero.row,hero.col-1,hero.row, z);
                    damageRange(minx,hero.row+1,hero.col-1,hero.row+1, z);
                }
            }
        }
        else if(v==51)
        {
            // Hits the eight cells around the hero but not the hero's own cell.
            if(i==1) // все восемь клеток вокруг героя
            {
                damageTile(hero.col+1,hero.row-1,z, (byte) -1, 0);
                damageTile(hero.col,hero.row-1,z, (byte) -1, 0);
                damageTile(hero.col-1,hero.row-1,z, (byte) -1, 0);
                damageTile(hero.col+1,hero.row,z, (byte) -1, 0);
                damageTile(hero.col-1,hero.row,z, (byte) -1, 0);
                damageTile(hero.col+1,hero.row+1,z, (byte) -1, 0);
                damageTile(hero.col,hero.row+1,z, (byte) -1, 0);
                damageTile(hero.col-1,hero.row+1,z, (byte) -1, 0);
            }
            else if(i==14)
            {
                playEffect(2,2);
            }
        }
        else if(v==52)
        {
            if(i==14)
            {
                playEffect(2,2);
                // isChanneling is true only while applyBeam runs. If applyBeam throws, it stays
                // true.
                isChanneling = true;
                applyBeam(z);
                isChanneling = false;
            }
        }
        else if(v>=57 && v<=60)
        {
            if(i==10)
            {
                playEffect(2,2);
                if(hero.direction==0)
                {
                    spawnEffect(53+hero.direction, hero.col-1,hero.row+1, 8, -4, hero.direction, 0);
                    spawnEffect(53+hero.direction, hero.col+1,hero.row+1, -8, -4, hero.direction, 0);
                    spawnEffect(53+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
                else if(hero.direction==1)
                {
                    spawnEffect(53+hero.direction, hero.col-1,hero.row-1, 4, 8, hero.direction, 0);
                    spawnEffect(53+hero.direction, hero.col-1,hero.row+1, 4, -8, hero.direction, 0);
                    spawnEffect(53+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
                else if(hero.direction==2)
                {
                    spawnEffect(53+hero.direction, hero.col-1,hero.row-1, 8, 4, hero.direction, 0);
                    spawnEffect(53+hero.direction, hero.col+1,hero.row-1, -8, 4, hero.direction, 0);
                    spawnEffect(53+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
                else if(hero.direction==3)
                {
                    spawnEffect(53+hero.direction, hero.col+1,hero.row-1, -4, 8, hero.direction, 0);
                    spawnEffect(53+hero.direction, hero.col+1,hero.row+1, -4, -8, hero.direction, 0);
                    spawnEffect(53+hero.direction, hero.col,hero.row, 0, 0, hero.direction, z);
                }
            }
        }
    }
    
    // Овал под объектом, размер зависит от t
    private void drawMarker(int x, int y, int t)
    {
        if(checksum6!=GuardTable.values[6]) return;
        switch(t)
        {
            case 0:
                canvas.fillRoundRectAt(x-12, y-4, 24, 8, 24, 8, 0x282621);
            break;
            case 1:
                canvas.fillRoundRectAt(x-15, y-6, 30, 8, 30, 12, 0x282621);
            break;
            case 2:
                canvas.fillRoundRectAt(x-23, y-8, 46, 8, 46, 16, 0x282621);
            break;
            case 3:
                canvas.fillRoundRectAt(x-33, y-8, 66, 8, 66, 16, 0x282621);
            break;
            default:
                canvas.fillRoundRectAt(x-12, y-4, 24, 8, 24, 8, 0x282621);
            break;
        }
    }
    
    /**
     * l selects the actor: 120 is the hero, 30 and above index npcs[l-30], anything lower indexes
     * enemies[l]. Returns without drawing when checksum7 does not match.
     */
    private void drawActor(byte l, boolean markers)
    {
        if(checksum7!=GuardTable.values[7]) return;
        Actor actor=null;
        if(l==120) actor=hero;
        else if(l>=30) actor=npcs[l-30];
        else actor=enemies[l];
        if(!actor.visible) return;
        // Converts world pixels to screen pixels. The camera position is subtracted and the screen
        // offsets are added.
        int x = actor.pixelX-cameraX+offsetX2;
        int y = actor.pixelY-cameraY+offsetY;
        
        if(markers) // рисуем маркеры
        {
            if(l<30) // враги
            {
                // Bar length is hp*width/maxHp, so maxHp must be non-zero. Example: hp 5, maxHp
                // 10, width 16 gives 8 red pixels over the 16-pixel black bar. Category 6 triples
                // the width to 48.
                if(actor.hp>0 && data.enemyTypes[actor.kind][9]>=5 && data.enemyTypes[actor.kind][9]<9) // полоска здоровья
                {
                    int width = tileSize;
                    byte yOffset = data.enemyTypes[actor.kind][2];
                    if(data.enemyTypes[actor.kind][9]==6) width *= 3;
                    canvas.drawLineAt(x-width/2, y-yOffset-5, x-width/2+width, y-yOffset-5, 0);
                    canvas.drawLineAt(x-width/2, y-yOffset-5+1, x-width/2+width, y-yOffset-5+1, 0);
                    canvas.drawLineAt(x-width/2, y-yOffset-5, x-width/2+actor.hp*width/actor.maxHp, y-yOffset-5, 0xFF0000);
                    canvas.drawLineAt(x-width/2, y-yOffset-5+1, x-width/2+actor.hp*width/actor.maxHp, y-yOffset-5+1, 0xFF0000);
                }
                else drawMarker(x,y,data.enemyTypes[actor.kind][1]);
            }
            else if(l<40)
            {
                if(data.itemTypes[actor.kind][3]!=1 && data.itemTypes[actor.kind][3]!=2)
                {
                    drawMarker(x,y,data.itemTypes[actor.kind][1]);
                }
            }
            else if(l>=120) // главный герой
            {
                drawMarker(x,y,0);
                int c = 0;
                // значки над героем, по два в ряд
                for(int k=1;k<12;k++)
                {
                    if(cooldowns[k]>0 && k!=5)
                    {
                        if(c==0) canvas.drawImageAt(images[4], x-images[4].getWidth()/2, y-tileSize*9/4-images[4].getHeight()-1); 
                        if(c%2==0) canvas.drawImageClipped(images[0],x-tileSize/2,y-tileSize*9/4-tileSize*15/16-3,(k-1)*8,0,8,8);
                        else canvas.drawImageClipped(images[0],x+1,y-tileSize*9/4-tileSize*15/16-3,(k-1)*8,0,8,8);
                        c++;
                    }
                }
            }
        }
        if(l>=30 && l<40 && !canvas.restarting)
        {
            int t=-1;
            if(data.itemFlags[actor.kind]==0)
            {
                byte icon=markerIcon;
                // мигающий значок над объектом
                if(icon>-1 && icon<2 && canvas.delay%8<4) canvas.drawImageAt(images[15+icon], x-images[15+icon].getWidth()/2, y-data.itemTypes[actor.kind][2]-images[15+icon].getHeight()-1-4);
            }
            int l2;
            switch(data.itemTypes[actor.kind][3])
            {
                case 10: l2=22; break;
                default: l2=-1; break;
            }
        }
        drawAnimation(actor,x,y);
    }
    
    /**
     * Chooses the animation and frame for the actor's state, advances its frame counter, draws
     * every part, then applies attack hits and end-of-death handling. Enemy sprite ids start at 2,
     * and items follow all enemy types: with enemyTypeCount 10, item kind 3 gets sprite 15. Sprite
     * id 0 is treated as the hero.
     */
    public void drawAnimation(Actor ACTOR, int X, int Y)
    {
        if(checksum5!=GuardTable.values[5]) return;
        byte baseType=0, sheetType=0, category=-1;
        int sheet=0, frameIndex=0;
        int spriteId;
        
        if(ACTOR.slot<30) // враги
        {
            spriteId = ACTOR.kind+2;
            sheetType = data.enemyTypes[spriteId-2][4];
            category = data.enemyTypes[ACTOR.kind][9];
            baseType = data.enemyTypes[ACTOR.kind][0];
        }
        else if(ACTOR.slot<40) // вещи
        {
            spriteId = ACTOR.kind+2+data.enemyTypeCount;
            sheetType = data.itemTypes[ACTOR.kind][4];
            category = data.itemTypes[ACTOR.kind][5];
            baseType = data.itemTypes[ACTOR.kind][0];
        }
        else spriteId=ACTOR.kind; // герой
        
        int animId=0+data.animStart[spriteId];

        // Base types 21..29 outside state 0, and the listed types in state 1, use the animation
        // right after the base one.
        if(baseType>20&&baseType<30&&ACTOR.state!=0) animId++;
        else if((baseType==48||baseType==49||baseType==50||baseType==51||baseType==53)&&ACTOR.state==1) animId++;
        if(ACTOR.state==2) // атака
        {
            frameIndex=ACTOR.frame;
            if(spriteId==0) // герой
            {
                // Combo attacks use animId+6+combo. When canvas.header[canvas.resultFlag] is 2,
                // every combo above 1 uses animId+8. Without a combo, comboCount picks the
                // animation: comboCount 2 gives animId+3.
                if(ACTOR.combo>0) // комбо атаки
                {
                    if(canvas.header[canvas.resultFlag]==2)
                    {
                        if(ACTOR.combo==1) animId+=6+ACTOR.combo;
                        else animId+=8;
                    }
                    else animId+=6+ACTOR.combo;
                }
                else if(comboCount>0) animId+=2+comboCount-1;
                else animId+=2;
            }
            else if(ACTOR.combo==2) animId+=3;
            else if(ACTOR.combo==1) animId+=2;
            else animId++;
        }
        else if(spriteId==0) // прочие состояния героя
        {
            flashCount++;
            // flashCount is capped at 5.
            if(flashCount>5) flashCount=5;
            if(ACTOR.state==0)
            {
                ACTOR.frame++;
                if(ACTOR.frame>=animFrames[animId][2]) ACTOR.frame=0;
                frameIndex=ACTOR.frame;
            }
            else if(ACTOR.state==3)
            {
                // The frame counter runs at twice the frame count, so each image is held for two
                // ticks. With 4 frames the counter goes 0..7 and frameIndex goes 0..3.
                frameIndex=ACTOR.frame/2;
                ACTOR.frame++;
                if(ACTOR.frame>=animFrames[animId][2]*2) ACTOR.frame=0;
            }
            else if(ACTOR.state==4)
            {
                animId+=6;
                frameIndex=ACTOR.frame;
            }
            else if(ACTOR.state==5)
            {
                animId+=19;
                ACTOR.frame++;
                // When this animation ends the hero switches to state 3 with the frame reset.
                if(ACTOR.frame>=animFrames[animId][2])
                {
                    ACTOR.frame=0;
                    ACTOR.state=3;
                }
                frameIndex=ACTOR.frame;
            }
            else
            {
                animId++;
                // The frame is not advanced here. Past the end it is clamped back to 2.
                if(ACTOR.frame>=animFrames[animId][2]) ACTOR.frame=2;
                frameIndex=ACTOR.frame;
            }
        }
        else if(ACTOR.state==0) // для мобов и айтемов
        {
            frameIndex=ACTOR.frame/2;
            ACTOR.frame++;
            if(ACTOR.frame>=animFrames[animId][2]*2) ACTOR.frame=0;
            // Guards against frame being already past the doubled range from an earlier animation.
            if(frameIndex>=animFrames[animId][2]) frameIndex=0;
        }
        else if(ACTOR.state==4)
        {
            // For other categories, state 4 keeps the base animation at frameIndex 0.
            if(category>=5 && category<10)
            {
                animId+=2;
                frameIndex=ACTOR.frame;
            }
        }
        else
        {
            ACTOR.frame++;
            if(ACTOR.frame>=animFrames[animId][2]) ACTOR.frame=0;
            frameIndex=ACTOR.frame;
            // Returns the actor to idle once timer reaches duration.
            if(ACTOR.timer>=ACTOR.duration) ACTOR.state=0;
        }

        int dirIndex;
        // animFrames row: [0] is the direction mode (2 = directions paired, 1 = a single set, else
        // one set per direction), [1] is the part count, [2] is the frame count.
        if(animFrames[animId][0]==2) dirIndex=ACTOR.direction/2;
        else if(animFrames[animId][0]==1) dirIndex=0;
        else dirIndex=ACTOR.direction;
        
        byte parts=animFrames[animId][1];
        // Each direction block in animData holds, for every part, three rows of frameCount bytes
        // (x offset, y offset, frame id), followed by a part table of frameCount*parts bytes.
        // Example: 4 frames and 2 parts give 4*3*2+4*2 = 32 bytes, so direction 1 starts at 32.
        int base=(animFrames[animId][2]*3*animFrames[animId][1]+animFrames[animId][2]*parts)*dirIndex;
        for(int calc=0;calc<parts;calc++)
        {
            // The part table entry is read for this frame; -1 means no part is drawn in this slot.
            byte part=animData[animId][base + animFrames[animId][2]*3*animFrames[animId][1] + frameIndex*parts + calc];
            if(part>-1)
            {
                int partOffset=animFrames[animId][2]*3*part;
                int frame=animData[animId][base+partOffset+animFrames[animId][2]*2+frameIndex];
                if(frame>-1) // чек на изображение в анимации
                {
                    if(spriteId==0)
                    {
                        sheet=frameSheet(frame);
                        // Hero frames are numbered across all sheets. They are made relative to
                        // the first frame of their sheet.
                        frame-=sheetFirstFrame(sheet);
                        canvas.drawImageClipped(sprites[spriteId][sheet],X-animData[animId][base+partOffset+animFrames[animId][2]*0+frameIndex],Y-animData[animId][base+partOffset+animFrames[animId][2]*1+frameIndex],data.heroFrameX[sheet][frame],data.heroFrameY[sheet][frame],data.heroFrameW[sheet][frame],data.heroFrameH[sheet][frame]);
                    }
                    else if(ACTOR.slot<30)
                    {
                        sheet=0;
                        if(sheetType>29&&sheetType<40)
                        {
                            // Sheet types 30..39 split frames across two sheets: frame 9 becomes
                            // sheet 1, frame 2.
                            if(frame<7) sheet=0;
                            else
                            {
                                sheet=1;
                                frame-=7;
                            }
                        }
                    }
                    else if(ACTOR.slot<40) sheet=0;
                    if(spriteId!=0)
                    {
                        switch(sheet)
                        {
                            case 0:
                                canvas.drawImageClipped(sprites[spriteId][sheet],X-animData[animId][base+partOffset+animFrames[animId][2]*0+frameIndex],Y-animData[animId][base+partOffset+animFrames[animId][2]*1+frameIndex],data.frameX[spriteId][frame],data.frameY[spriteId][frame],data.frameW[spriteId][frame],data.frameH[spriteId][frame]);
                            break;
                            case 1:
                                canvas.drawImageClipped(sprites[spriteId][sheet],X-animData[animId][base+partOffset+animFrames[animId][2]*0+frameIndex],Y-animData[animId][base+partOffset+animFrames[animId][2]*1+frameIndex],data.altFrameX[spriteId][frame],data.altFrameY[spriteId][frame],data.altFrameW[spriteId][frame],data.altFrameH[spriteId][frame]);
                            break;
                            case 2:
                                canvas.drawImageClipped(sprites[spriteId][sheet],X-animData[animId][base+partOffset+animFrames[animId][2]*0+frameIndex],Y-animData[animId][base+partOffset+animFrames[animId][2]*1+frameIndex],data.extraFrameX[spriteId][frame],data.extraFrameY[spriteId][frame],data.extraFrameW[spriteId][frame],data.extraFrameH[spriteId][frame]);
                            break;
                            default:
                            break;
                        }
                    }
                }
            }
        }
        
        if(ACTOR.state==2) // эффекты атак
        {
            if(spriteId==0)
            {
                // While lastBonus is positive, frame 1 is pulled back and then re-advanced below,
                // so it is held for lastBonus extra ticks.
                if(lastBonus>0 && ACTOR.frame==1) { ACTOR.frame--; lastBonus--; } // корректировка анимации
                if(mode==1 && ACTOR.combo<1 && ACTOR.frame==animFrames[animId][2]-4) moveMonsters();
            }
            else if(ACTOR.slot<30) // мобы
            {
                byte attackType = data.enemyTypes[ACTOR.kind][5];
                // Melee hits on frame 3 and ranged types hit on frame 4. Since the frame passes
                // each value once per cycle, damage lands once per attack. Types 2 and 3 also
                // spawn an effect on the hero.
                if(attackType==0 && data.enemyTypes[ACTOR.kind][9]<10 && ACTOR.frame==3) changeHeroHealth(-ACTOR.damage,false);
                else if(attackType>0 && ACTOR.frame==4)
                {
                    int effect=-1;
                    if(attackType==1) changeHeroHealth(-ACTOR.damage,false);
                    else if(attackType==2)
                    {
                        effect=81;
                        changeHeroHealth(-ACTOR.damage,false);
                    }
                    else if(attackType==3)
                    {
                        effect=95;
                        changeHeroHealth(-ACTOR.damage,false);
                    }
                    if(effect>0) spawnEffect(effect, hero.col, hero.row, 0, 0, (byte) -1, 0);
                }
            }
            ACTOR.frame++;
            if(ACTOR.frame>=animFrames[animId][2]) // если закончили атаку
            {
                ACTOR.frame=0;
                ACTOR.combo=0;
                if(spriteId==0)
                {
                    idleTimer=0;
                    flashCount=0;
                    ACTOR.state=0;
                }
                else if(ACTOR.slot<30) ACTOR.state=0;
                else if(baseType==54) ACTOR.frame=animFrames[animId][2]-3;
                else ACTOR.state=0;
            }
        }
        else if(ACTOR.state==4)
        {
            ACTOR.frame++;
            if(ACTOR.frame>=animFrames[animId][2])
            {
                if(spriteId==0) // герой остается на последнем кадре
                {
                    // The hero stays on the last death frame.
                    ACTOR.frame=animFrames[animId][2]-1;
                }
                else // по окончании анимации убираем объект
                {
                    if(category==6)
                    {
                        // Category 6 marks the tiles left and right of the actor before it is
                        // removed. This needs both columns to lie inside the map.
                        tiles[ACTOR.row*mapWidth+ACTOR.col+1]=-6;
                        tiles[ACTOR.row*mapWidth+ACTOR.col-1]=-6;
                    }
                    unplaceUnit(ACTOR,true);
                    ACTOR.deactivate();
                    // Clears actionDelay once the object is gone.
                    actionDelay=0;
                }
            }
        }
    }

    /**
     * Actions 0..3 move the unit up, right, down and left by the given amount. Any other action
     * does nothing. Returns without acting when checkKeyA differs from GuardTable.values[2].
     */
    private void dispatchAction(Actor mob, byte action, int damage) {
        if(checkKeyA!=GuardTable.values[2]) return;
        switch(action)
        {
            case 0: moveUnitUpBy(mob, damage); break;
            case 1: moveUnitRightBy(mob, damage); break;
            case 2: moveUnitDownBy(mob, damage); break;
            case 3: moveUnitLeftBy(mob, damage); break;
            default: break;
        }
    }
}
