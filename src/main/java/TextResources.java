/*
 * Holds the game's on-screen text as a table of English and Russian strings, and paints a string
 * with a one-pixel outline on an MIDP Graphics context. The table is one static two-dimensional
 * array, and rows are found only by their position, so what an index means depends on row order.
 * Several strings contain tokens such as %0s, %0i, %1i, %2i and '|' characters; this class stores
 * them as written and does no substitution or splitting itself. The drawing method keeps no state
 * of its own and does not read the table. It only changes the color and font of the Graphics
 * object it is given, and no call order is needed between it and the table, which is built when
 * the class loads.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The class is final and every member is static, so it is used through the class name and cannot
 * be subclassed. No constructor is declared, so the compiler-supplied default constructor still
 * exists.
 */
public final class TextResources {

	/**
	 * Each row is a pair: column 0 is English and column 1 is Russian. The row index picks the
	 * message and the column picks the language. The inline labels restart from zero twice and
	 * then stop, so they are not absolute indices. "0. Exit" is at index 70, "7. Delete" at 77,
	 * "0. Grass land" at 78, "18. Winter" at 96, and the first unlabelled row, "Stage 1", at 97.
	 * Inserting or removing a row moves every later index by one. The field is public, static and
	 * not final, so other code can replace the array or write into its rows.
	 */
	public static String[][] translations = new String[][]{
/*0. start_game */		{"START GAME", 										"Чтобы начать игру,"},
/*1. singleplayer */  	{"SINGLEPLAYER", 									"Одиночный"},
/*2. race */  	    	{"RACE",											"Аркада"},
/*3. tournament */    	{"TOURNAMENT",										"Чемпионат"},
/*4. random_race*/     	{"RACE",											"Аркада"},
/*5. survival */    	{"SURVIVAL",										"Выживание"},
/*6. crash mode */    	{"CRASH MODE",										"Соревнования"},
/*7. multiplayer */   	{"MULTIPLAYER",										"Мультиплеер"},
/*8. random race */   	{"RANDOM RACE",										"Случайная игра"},
/*9. number players */	{"CHOOSE NUMBER OF PLAYERS",						"Количество игроков"},
/*10."#track length"*/	{"TRACK LENGTH: *",									"Длина цепи: "},
/*11. checkpoints */	{"CHECKPOINTS",										"Количество заездов"},
/*12. number checkpoints*/{"CHOOSE NUMBER OF CHECKPOINTS",					"Выберите кол-во отметок"},
/*13. options */		{"OPTIONS",											"Опции"},
/*14. controls */		{"CONTROLS",										"Инструкции"},
/*15. highscore */		{"HIGHSCORE",										"Рекорды"},
/*16. about */			{"ABOUT",											"Авторы"},
/* options */
/*17. sounds */			{"SOUNDS",											"Звук"},
/*18. vibration */		{"VIBRATION",										"Вибрация"},
/*19. help */			{"HELP",											"Помощь"},
/*20. tutorial */		{"TUTORIAL",										"Обучение"},
/*21. restart */		{"RESTART",											"Перезагрузить"},
/*22. change level */	{"CHANGE LEVEL",									"Сменить уровень"},
/*23. next level */		{"NEXT LEVEL",										"След. уровень"},
/*24. main menu */		{"MAIN MENU",										"Главное меню"},
/*25. exit game?*/		{"EXIT GAME?",										"Выйти из игры?"},
/*26. exit main menu*/	{"EXIT TO MAIN MENU?",								"Вернуться в гл. меню?"},
/*27. are you sure? */	{"ARE YOU SURE?",									"Вы уверены?"},
/*28. on */				{"ON",												"Вкл."},
/*29. off */			{"OFF",												"Выкл."},
/*30. sound options title*/{"CHOOSE SOUND OPTION",							"Параметры звука"},
/*31. sound off*/		{"NO SOUNDS",										"Нет звука"},
/*32. sound on*/		{"SOUND FX",										"Звуковые эффекты"},
/*33. music on*/		{"MUSIC",											"Музыка"},
/*34. on*/				{"ON",												"Вкл."},
/*35. off*/				{"OFF",												"Выкл."},
/*36. Language*/		{"LANGUAGE",										"Язык"},
/*37. Easy*/			{"EASY",											"Простой"},
/*38. Normal*/			{"NORMAL",											"Нормально"},
/*39. Hard */			{"HARD",											"Трудно"},
/*40. Resume */			{"RESUME",											"Продолжить"},
/*41. MainMenu2 */		{"MAIN MENU",										"Главное меню"},
/*42. GameOver */		{"GAME OVER",										"Игра окончена"},
/*43. English  */		{"ENGLISH",											"Английский"},
/*44. French   */		{"FRAN?AIS",										"Фран"},
/*45. Italian  */		{"ITALIANO",										"Итальянский"},
/*46. German   */		{"DEUTSCH",											"Немецкий"},
/*47. Espanol  */		{"ESPA?OL",											"Эшли Па"},
/*48. Enter Your Name*/	{"ENTER YOUR NAME",									"Введите имя: "},
/*49. NO HIGHSCORES  */	{"NO HIGHSCORES",									"Нет рекорда"},
/*50. PLAYER  */		{"PLAYER",											"Игроки"},
/*51. TIME    */		{"TIME",											"Время"},
/*52. SCORE   */		{"SCORE",											"Очков"},
/*53. SELECT TRACK   */	{"SELECT TRACK",									"Выберите трек"},
/*54. SELECT ENVIRONMENT   */{"SELECT ENVIRONMENT",							"Выбор окружающей среды"},
/*55. LOADING   */		{"LOADING",											"Загрузка"},
/*56. LOCKED    */		{"LOCKED",											"Заблокировано"},
/*57. ALL RESULTS    */	{"ALL RESULTS",										"Все результаты"},
/*58. Race info    */	{"Race through all checkpoints and avoid crashing your car.",											"Пройти через все отметки, для предотвращения проигрыша игры"},
/*59. Survival info    */{"Race through checkpoints and try to survive as long as possible. Gain points by jumping, performing tricks and collecting power-ups.",	"Пройти через режим выживания. Увеличение очков прыжка"},
/*60. Crash mode info    */{"Perform a huge jump and crash your car in the marked spot. The closer to the target you crash, the more points you get.",		"Совершите огромный прыжок и разбейте машину в отмеченном месте. Чем ближе к цели, тем больше очков."},
/*61. Multiplayer race info    */{"Race through all checkpoints to win the race. Change players between checkpoints.",									"Пройти через все препятствия и победить"},
/*62. Multiplayer random info    */{"Race through checkpoints in turns with your opponents. Player with the best overall time wins the game.",						"Переключение игроков в дуэли игры на время и для победы в последней"},
/*63. Tutorial info    */{"This tutorial mode will teach you the basics of playing Jump That Car.",																"Режим обучения научит вас базовым знаниям в области автомобильных прыжков"},	
/*64. Controls    */	{"CONTROLS",										"Инструкции"},	
/*65. Controls info    */{"Car auto accelerates. Press OK/5 button to slow down.",											"Нажатие ок/5 замедляет"},
/*66. Controls info    */{"Press UP/2 key to accelerate or DOWN/8 key to slow down.",										"2 и 8 ускор. и замедление"},
/*67. Controls info    */{"Press OK/5 key to accelerate or DOWN/8 key to slow down.",										"ок/5 и 8 ускор. и замедлние"},
/*68. Controls info    */{"Press LEFT SOFTKEY/1 button to use nitro.",														"Левая софт: испол. навык"},
/*69. Controls info    */{"Press LEFT/4 or RIGHT/6 key to control your car while in the air.",								"Нажатие влево или вправо дает баланс управления"},
/*0. Exit */			{"EXIT",											"Выход"},
/*1. Select */			{"SELECT",											"Выбрать"},
/*2. Back */			{"BACK",											"Назад"},
/*3. Pause */		    {"PAUSE",											"Пауза"},
/*4. Yes */				{"YES",												"Да"},
/*5. No */				{"NO",												"Нет"},
/*6. OK */				{"OK",												"Выбрать"},
/*7. Delete */			{"DELETE",											"Удалить"},
/*0. Grass land */		{"FIELDS OF GRASS",									"Газон"},
/*1. Grass hills */		{"TRICKY HILLS",									"Холмы"},
/*2. Forest */			{"FOREST RUN",										"Лес"},
/*3. Desert */			{"LAND OF SAND",									"Земля"},
/*4. Desert river */	{"WINDY DUNES",										"Дюна"},
/*5. Desert Ice */		{"SAND TUNNELS",									"Туннель"},
/*6. Winter snow */		{"DEADLY SNOWS",									"Снег"},
/*7. Winter mountain */	{"ICY MOUNTAINS",									"Холод"},
/*8. Winter mine */		{"FROSTY MINES",									"Мороз"},
/*9. Grass clouds */	{"CLOUDY JUMP",										"Пейзаж травы"},
/*10.Desert oil  */		{"OIL RUSH",										"Пустынный пейзаж"},
/*11.Winter underwater */{"COLD DIVE",										"Пейзаж Айсберга"},
/*12.Trick grass*/		{"CLOUDY JUMP",										"Пейзаж травы"},
/*13.Trick desert*/		{"OIL RUSH",										"Пустынный пейзаж"},
/*14.Trick winter*/		{"COLD DIVE",										"Пейзаж Айсберга"},
/*15.Test Physics*/		{"TEST PHYSICS",									"Физическая проверка"},
/*16.Grass*/			{"COUNTRYSIDE",										"Газон"},
/*17.Desert*/			{"DESERT",											"Пустыня"},
/*18.Winter*/			{"WINTER",											"Снег"},
						{"Stage 1: Easy %0s",								"Этап I: легкий"},
						{"Stage 2: Medium %0s",								"Этап II: нормальный"},
						{"Stage 3: Hard %0s",								"Этап III: трудный"},
						{"- Countryside",									"-Газон"},
						{"- Desert",										"-Пустыня"},
						{"- Winter",										"-Снег"},
						{"JUMP THAT CAR",									"Crazy Monster Truck 3D|Example Publisher"},
						{"|? 2007 Acme Games|Studio LLC.||AGS and the AGS logo are registered trademarks of Acme Games Studio LLC.|All rights reserved. ",		"E-mail: contact@mail.example"},
						{"|For great games please|visit games.example||For support, visit support.example/faq",												"Example Localization|Тел. обсл. клиентов:"},
						{"|Produced and Designed by Acme Games Studio - Los Angeles||Developed by |Sample Developer Inc.||Producer:|Doe John||Programming:|Roe Richard|Smith Anna|Brown Mark|Green Paul||Art:| Black Peter",	"000-00000000|E-mail: service@support.example"},
						{"JUMP HERE!",										"Прыжок!"},
						{"CRASH HERE!",										"Попасть здесь!"},
						{"JUMP LENGTH: ",									"Длина прыжка: "},
						{"JUMP HEIGHT: ",									"Высота прыжка: "},
						{"JUMP PRECISION:",									"Точность прыжка: "},
						{" %",												"%"},
						{"=",												"="},
						{"POINTS:",											"Очки: "},
						{"RESULTS",											"Результат:"},
						{"NITRO",											"Использовать"},
						{"SUPER BRAKES",									"Супер тормоз"},
						{"AIR CONTROL",										"Воздушный контроль"},
						{"SPEEDY",											"Ускорение"},
						{"GRAVITY BUSTER",									"Препятствие"},
						{"EXTRA LIFE",										"Дополнительная жизнь"},
						{"+ 200",											"+200"},
						{"+ 500",											"+500"},
						{"+ 1000",											"+1000"},
						{"MAXIMUM LIVES",									"Максимальная жизнь"},
						{"YD",												" очк."},
						{"YD",												" очк."},
						{"TIME OVER!",										"Тайм-аут"},
						{"TIME LOW!",										"Таймер"},
						{"CHECKPOINT COMPLETE|",							"Пройдена отметка "},
						{"TRACK COMPLETED",									"Трек завершен"},
						{"JUMP: ",											"Прыжок: "},
						{"WHEELIE:",										"Бегун: "},
						{"NOSE WHEELIE:",									"Просмотр колес"},
						{"WHEELIE FAILED!",									"Колесо потерпело неудачу!"},
						{"360 SPIN",										"Поворот на 360!"},
						{"PLAYER %0i|PRESS OK/5 TO START",					"Нажмите ок/5 для начала"},
						{"PLAYER %0i|CHECKPOINT %1i/%2i COMPLETED",			"Игрок завершил переход"},
						{"ROAD SIGNS",										"Дорожные знаки"},
						{"NITRO",											"Повышение состояния"},
						{"WHEELIE",											"Трюкач"},
						{"360 SPIN",										"Поворот на 360!"},				
						{"Keep a look out for road signs. They indicate if you should drive fast, slow or that there is danger ahead.",										"Обратите особое внимание на дорожные знаки, чтобы обеспечить безопасное вождение."},
						{"Nitro can be activated by pressing the left soft key. It is helpful in doing big jumps over obstacles and reaching power-ups.",														"Нажмите левую софт-клавишу, чтобы активировать реквизит. Активация повысит точность прыжка"},
						{"To perform a wheelie press left or right when driving on flat terrain. It can be used to reach power-ups or to gain bonus points in the survival race.",							"Для выполнения машиной трюка, нажимайте в нужное время влево или вправо, это поможет балансировать привод для достижения выживания и конкурентных очков."},	
						{"While high in the air press continously left or right to perform a 360 spin. In survival mode you will gain additional points for every spin.",												"В режиме выживания, воздух 360 градусов будет неотъемлемой частью, чтобы выжить"},	
						{"KEY CONFIG",										"Настройка кнопки"},	
						{"AUTO GAS",										"Автоускорение, ок - редуктор"},	
						{"GAS UP",											"Нажм. кн., чтобы ускор./замедл."},	
						{"GAS OK",											"Кнопка ок для ускор., замедл."},	
						{"When race starts, the car will automatically accelerate.",						"В начале гонки машина автоматически ускоряется."},	
						{"When race starts, press UP/2 key to accelerate.",									"Старт гонки, нажите вверх/2 для ускорения."},	
						{"When race starts, press OK/5 key to accelerate.",									"Старт гонки, нажите ок/5 для ускорения."},	
						{"To stop the car or to go in reverse press the brake button.",						"Кнопка тормоза останавливает машину"},	
						{"While in the air press and hold left or right button to rotate the car.",			"Удерживайте в воздухе нажатой кнопки влево или вправо, это кнопки вращения машины"},	
						{"Collecting power-ups upgrades your car or gives bonus points.",					"Сбор реквизитов для апгрейда вашей машины или увеличения очков."},	
						{"The nitro is a special kind of upgrade that needs to be activated. To use it press the left softkey or 1 key.",					"Активация реквизита дает особый апгрейд. Левой софт-кнопкой или клавишей использования"},	
						{"Avoid traps by jumping over them.",												"Пропущена ловушка"},	
						{"When the car is crashed it will be respawned at the checkpoint.",					"Если машина разобьется, будет перезагрузка с контрольной отметки"},	
						{"This concludes the basic Jump That Car tutorial.",								"Основная цель тренировки, это прыжки машины"},	
						{"PRESS OK/5 TO CONTINUE",											"Нажмите ок/5, чтобы ускорить"},	
						{"PRESS UP/2 TO CONTINUE",											"Нажмите 2 чтобы продолжить"},	
						{"PRESS OK/5 TO CONTINUE",											"Нажмите ок/5, чтобы ускорить"},	
						{"PRESS BRAKE (OK) TO CONTINUE",									"Нажмите ок, чтобы продолжить"},	
						{"PRESS BRAKE (DOWN/8 KEY) TO CONTINUE",							"Нажмите 8 чтобы продолжить"},	
						{"PRESS BRAKE (DOWN/8 KEY) TO CONTINUE",							"Нажмите 8 чтобы продолжить"},	
						{"PRESS LEFT/4 OR RIGHT/6 TO CONTINUE",								"Влево/4 или вправо/6"},	
						{"PRESS LEFT SOFTKEY/1 TO CONTINUE",								"Нажмите левую софт, чтобы продолжить"},	
						{"PRESS LEFT SOFTKEY TO CONTINUE",									"Нажмите левую клавишу"},	
						{"CONGRATULATIONS",									"Поздравляем!"},	
						{"You have unlocked a new track:",					"Вы открыли новый трек:"},	
						{"Unlocked: %0s",									"Разблокировано"},	
						{"You have unlocked all tracks!",					"Вы прошли все треки!"},	
						{"All tracks unlocked!",							"Все треки разблокированы!"},	
						{"You have not reached the finish line.|Try again.","Вы еще не пересекли финишную черту. Попробуйте еще раз"},	
						{"You have not achieved highscore.|Try again.",		"Вы не достигли рекорда. Попробуйте еще раз"},	
						{"No highscore achieved.",							"Нет оценки"},	
						{"YOU HAVE COMPLETED AND UNLOCKED ALL TRACKS!",		"Вы все прошли и все треки разблокированы"},	
						{"%0s time results:",								"Результат:"},
						{"%0s score is:",									"Очков"},
						{"Player %0i time is:",								"Время игры"},
						{"Player %0i time is:",								"Время игры"},
						{"You have reached %0s place in the high score table.",	"Вы достигли рекорда"},	
						{"Player %0i has reached %1s place in the high score table.", "Игра достигла высоких результатов оценки"},
						{"Player %0i won.",									"Пройдено"},
						{"1st",												"Первый"},
						{"2nd",												"Второй"},
						{"3rd",												"Третий"},
						{"4th",												"Четвертый"},
						{"5th",												"Пятый"},
						{"6th",												"Шестой"},
						{"7th",												"Седьмой"},
						{"8th",												"Восьмой"},
						{"9th",												"Девятый"},
						{"10th",											"Десятый"},
						{"Single player game modes:||Race - The goal is to finish each track as fast as possible. Every track is divided by checkpoints - if you crash your car, you will start from the last checkpoint.||Survival - Collect as many points as possible by performing tricks and collecting power-ups while driving through a randomly generated track. Survival mode ends when you are out of lives.||Crash mode - Jump your car and crash it to specified flag indicators to score points.?The marked checkered, yellow and red flags are your targets. Points are received for jump height, length and landing precision.||Multiplayer game modes:||Race - Compete with up to three of your friends on tracks from single player mode. Complete tracks faster by racing against the ghost car from the previous player. Players will take turns after each checkpoint.||Random race - Compete with up to three of your friends on randomly generated tracks. Choose the length of the track from 3 to 6 checkpoints for each race.||General help:||Unlock new and more difficult tracks by completing previous ones. Your result can be saved as a High score. Jump over obstacles such as water or spikes and avoid crashing the car.||Lives are represented by the car icons in the lower left corner. You can only have a maximum of three lives at any given time.||Your speed is displayed as a green bar in the lower left portion of the screen. When the bar is green your car is moving forward. When the bar is red your car is going backwards.||Controls: ?Controls can be adjusted to three different settings by selecting the Options screen in the main menu. Once in the Options screen select Key Config and select your option.||By rotating the car in the air you can make your jumps higher or longer. Road signs will warn you of dangers ahead and suggest you to slow down or speed up. Collect power-ups to help you reach the finish line.||Power-ups: All power-ups only last for a short period of time once collected.||NITRO - lets you activate 10 sec speed boost|SPEEDY - increases your max speed|AIR CONTROL - increases rotation speed in air|GRAVITY BUSTER - reduces gravity|SUPER BRAKES - increases braking power|EXTRA LIFE - adds one life",
															 	 	"ОПИСАНИЕ ИГРЫ:|Игра делится на два режима:|Одиночный и Мультиплеер.|Каждый режим имеет|различные игры для|целого ряда игроков|на выбор!|ПРАВИЛА:|в каждом матче,|в левом нижнем углу|экрана отображается|полоска скорости.|Когда полоска зеленая,|то вы ускоряетесь.|Когда красная,|то вы замедляетесь.|Дорожные знаки перед этим|будут напоминать|замедлять или увеличивать|предлагаемую скорость.|СУПЕР РЕКВИЗИТЫ:|Все супер реквизиты|действуют в очень|коротком периоде времени.|Стойкая степень активации|обеспечивается лишь в|течение 10 секунд.|Реквизиты дают нитро,|скорость, воздушный|контроль, сверхсилу,|супер торможение|и дополнительную жизнь.|ИНСТРУКЦИИ:|Игра по умолчанию|начинается с автоматической| скорости авто и кнопками|влево/4 и вправо/6 для|управления баланса|автомобиля.|Игрок также может|по собственному желанию|выбрать в меню|варианты настроек кнопок.|"}
	};						
	
	// draws the text in outlineColor shifted by one pixel in all eight directions, then in fillColor on top
	public static final void drawOutlinedText(Graphics graphics, int x_pos, int y_pos, String string, int outlineColor, int fillColor, int alignment){
				
		// The outline color is set once here, and all eight shifted draws below share it until the
		// switch to the fill color. The caller's previous color is overwritten and is not saved.
		graphics.setColor(outlineColor);
		// The font is chosen here on every call rather than taken from the caller, and both the
		// outline pass and the fill pass draw with it, so the shifted copies and the final text
		// have identical glyph shapes. The method leaves this small, plain, proportional font set
		// on the Graphics object when it returns, replacing whatever font the caller had.
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					
		// These four draws shift the text one pixel right, left, down and up. For x_pos 10 and
		// y_pos 20 they land at (11,20), (9,20), (10,21) and (10,19). The same alignment flags go
		// to every call, so the anchor is read the same way each time and only the anchor point
		// moves. The rim therefore stays centred on the final text whatever anchor the caller
		// uses.
		graphics.drawString(string, x_pos + 1, y_pos, alignment);
		graphics.drawString(string, x_pos - 1, y_pos, alignment);
		graphics.drawString(string, x_pos, y_pos + 1, alignment);
		graphics.drawString(string, x_pos, y_pos - 1, alignment);
		
		// The four diagonal shifts cover the pixels that touch each glyph pixel only at a corner,
		// which the straight shifts above do not reach. For the same 10,20 anchor they land at
		// (11,21), (9,19), (11,19) and (9,21). Together with the straight shifts, every pixel in
		// the 3x3 block around each glyph pixel is painted in the outline color.
		graphics.drawString(string, x_pos + 1, y_pos + 1, alignment);
		graphics.drawString(string, x_pos - 1, y_pos - 1, alignment);
		graphics.drawString(string, x_pos + 1, y_pos - 1, alignment);
		graphics.drawString(string, x_pos - 1, y_pos + 1, alignment);
		
		// The switch to the fill color must come after all eight outline draws. If the fill were
		// painted first, the outline passes would paint over it and hide the text. The fill color
		// stays set on the Graphics object after the method returns.
		graphics.setColor(fillColor);
		// The last draw uses the unshifted anchor, (10,20) in the example, so the visible text
		// sits exactly where the caller asked. The outline shows only as a one-pixel rim around
		// it. Each call makes nine drawString calls on the same string, so the drawing cost grows
		// with the string's length times nine.
		graphics.drawString(string, x_pos, y_pos, alignment);

	}
	
	

}
