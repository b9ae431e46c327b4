package com.miletia;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 小型 C 语言的编译器和运行器. Compile 先把源程序切成记号, 再用递归下降分析把它编译成一台栈式
 * 虚拟机的代码 (int 数组, 实数常量和字符串另放常量表). run 从 main 开始执行第一步, 每一步最多执行
 * STEP_COUNT 条指令; 没有结束就给 handler 发 4386 消息, MainActivity 收到后调用 ExecuteCode 执行下一步,
 * 所以程序运行时界面不会卡住, 也可以随时停止. sleep(ms) 结束这一步, 并把 4386 延迟 ms 毫秒发出.
 * 运行状态: 0 没有编译好的程序, 1 编译好并空闲, 2 正在执行一步, 3 两步之间等待 4386 消息.
 */
public class CCompiler {
	public Activity      mactivity;
	public AssetManager  am;
	public Handler       handler;
	// 传感器是否存在 (1 有, 0 没有) 和传感器读数, 由 MainActivity 设置
	public int    nAcc, nMag, nGyro, nDistance, nTemperature, nLight, nPressure, nHumidity, nGps;
	public double dAccX, dAccY, dAccZ, dMagX, dMagY, dMagZ, dGyroX, dGyroY, dGyroZ;
	public double dLight, dPressure, dTemperature, dDistance, dHumidity, dPosX, dPosY, dPosZ;
	/** 上一次编译的错误个数 */
	public int    nErrCount = 0;
	/** 程序到目前为止的全部输出 */
	public String strOut = "";

	private static final int MSG_STEP   = 4386;
	private static final int STEP_COUNT = 20000;     // 每一步最多执行的指令数
	private static final int MAX_DEPTH  = 1000;      // 函数调用最多嵌套的层数
	private static final int MAX_ARRAY  = 1000000;   // 一个数组和全部全局变量最多占的单元数
	private static final int STACK_SIZE = 1 << 20;   // 运行栈 (局部变量和运算栈) 的单元数

	// 表达式和变量的类型
	private static final int T_INT = 0, T_REAL = 1, T_STR = 2, T_VOID = 3;
	// 记号的种类 (字符常量当作整数)
	private static final int K_ID = 1, K_INT = 2, K_REAL = 3, K_STR = 4, K_OP = 5, K_EOF = 6;
	// 虚拟机指令. 栈中每个单元是一个 double, 整数也用 double 存放 (32 位整数可以精确表示).
	private static final int HALT = 0, PUSHI = 1, PUSHD = 2, LADDR = 3, INDEX = 4, LOAD = 5,
		STORE = 6, DUP = 7, POP = 8, INC = 9, CLR = 10,
		IADD = 11, ISUB = 12, IMUL = 13, IDIV = 14, IMOD = 15,
		DADD = 16, DSUB = 17, DMUL = 18, DDIV = 19, DMOD = 20,
		INEG = 21, DNEG = 22, NOT = 23, D2I = 24,
		EQ = 25, NE = 26, LT = 27, LE = 28, GT = 29, GE = 30,
		JMP = 31, JZ = 32, JNZ = 33, CALL = 34, RET = 35, SYS = 36;

	private static final String KEYWORDS = " int char float double void if else while do for break continue return ";
	private static final String OPS2 = " ++ -- += -= *= /= %= == != <= >= && || ";
	private static final String OPS1 = "+-*/%=<>!()[]{},;";
	private static final String[] CMP_OPS = { "==", "!=", "<", "<=", ">", ">=" };
	private static final String[][] LEVELS = { { "==", "!=" }, { "<", "<=", ">", ">=" }, { "+", "-" }, { "*", "/", "%" } };

	private static class Tok {
		int nKind; String str; double dVal; int nLine;
	}
	private static class Sym {
		String strName; int nType; int nSize; boolean bGlobal; int nAddr; int nScope;   // nSize 为 0 是简单变量
	}
	private static class Func {
		String strName; int nType; int nArgs; int[] nArgType; int nTok; int nIndex; int nAddr = -1; int nFrame;
	}
	/** 语法错误: 记下错误后停止编译 */
	private static class CompileStop extends RuntimeException {
	}
	/** 运行错误: 结束程序 */
	private static class RunErr extends RuntimeException {
		RunErr(String s) { super(s); }
	}

	// 系统函数表 (来自 stt.txt)
	private ArrayList<String>  sysNames = new ArrayList<String>();
	private ArrayList<Integer> sysArgs = new ArrayList<Integer>();

	// 编译时的数据
	private String[]                   strLines = new String[0];
	private ArrayList<String>          errList = new ArrayList<String>();
	private ArrayList<Tok>             tokList = new ArrayList<Tok>();
	private int                        p;
	private ArrayList<Sym>             symList = new ArrayList<Sym>();
	private HashMap<String, Func>      funcMap = new HashMap<String, Func>();
	private ArrayList<Func>            funcList = new ArrayList<Func>();
	private ArrayList<Double>          constList = new ArrayList<Double>();
	private ArrayList<String>          strConst = new ArrayList<String>();
	private ArrayList<ArrayList<Integer>> brkStack = new ArrayList<ArrayList<Integer>>();
	private ArrayList<ArrayList<Integer>> contStack = new ArrayList<ArrayList<Integer>>();
	private Func                       curFunc;
	private int                        nScope, nLocalNext, nLocalMax, nGlobalSize, nChain;

	// 代码
	private int[]    nCode = new int[1024];
	private int[]    nCodeLine = new int[1024];
	private int      nCodeLen;
	private double[] dConst = new double[0];

	// 运行时的数据
	private int      nRunState = 0;
	private int      nPc, nSp, nFp, nDepth;
	private long     nSleepMs;
	private int[]    nRetPc = new int[MAX_DEPTH], nRetFp = new int[MAX_DEPTH];
	private double[] dMem;
	private StringBuilder sbOut = new StringBuilder();

	/*系统函数表*********************/
	public void LoadSTT() {
		sysNames.clear();
		sysArgs.clear();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(am.open("stt.txt"), "UTF-8"));
			String s;
			while ((s = br.readLine()) != null) {
				String[] a = s.replace('\uFEFF', ' ').trim().split("\\s+");
				if (a.length < 2) continue;
				try {
					int n = Integer.parseInt(a[1]);
					sysNames.add(a[0]);
					sysArgs.add(n);
				}
				catch (NumberFormatException e) {
				}
			}
			br.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getRunState() {
		return nRunState;
	}

	public String GetErrMsg() {
		StringBuilder sb = new StringBuilder();
		for (String s : errList) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(s);
		}
		return sb.toString();
	}

	/*编译*********************/
	public int Compile(char[] src) {
		if (nRunState >= 2 && handler != null) handler.removeMessages(MSG_STEP);
		nRunState = 0;
		sbOut.setLength(0);
		strOut = "";
		errList.clear(); tokList.clear(); symList.clear(); funcMap.clear(); funcList.clear();
		constList.clear(); strConst.clear(); brkStack.clear(); contStack.clear();
		nCodeLen = 0; nGlobalSize = 0; nScope = 0; p = 0; curFunc = null;
		strLines = new String(src).split("\n", -1);
		for (int i = 0; i < strLines.length; i++)
			strLines[i] = strLines[i].replace("\r", "").replace("\uFEFF", "");
		try {
			Lex(src);
			PreScan();
			nChain = EmitJ(JMP);   // 全局变量的初始化代码串成一条链, 最后跳到调用 main 的代码
			while (Cur().nKind != K_EOF) TopDecl();
			Func fm = funcMap.get("main");
			if (fm == null) Err(Line(), "没有 main 函数");
			else {
				nCode[nChain] = nCodeLen;
				for (int i = 0; i < fm.nArgs; i++) Emit2(PUSHI, 0);
				Emit2(CALL, fm.nIndex);
				Emit(POP);
				Emit(HALT);
			}
		}
		catch (CompileStop e) {
		}
		nErrCount = errList.size();
		if (nErrCount == 0) {
			dConst = new double[constList.size()];
			for (int i = 0; i < dConst.length; i++) dConst[i] = constList.get(i);
			nRunState = 1;
		}
		return nErrCount;
	}

	private void Err(int nLine, String s) {
		String strSrc = nLine >= 1 && nLine <= strLines.length ? strLines[nLine - 1] : "";
		errList.add("第" + nLine + "行: " + s + " : \"" + strSrc + "\"");
	}

	private void SynErr(int nLine, String s) {
		Err(nLine, s);
		throw new CompileStop();
	}

	/*词法分析*********************/
	private static boolean IsAlpha(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
	}

	private static boolean IsDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private void AddTok(int nKind, String str, double dVal, int nLine) {
		Tok t = new Tok();
		t.nKind = nKind; t.str = str; t.dVal = dVal; t.nLine = nLine;
		tokList.add(t);
	}

	private void Lex(char[] s) {
		int n = s.length, i = 0, nLine = 1;
		while (true) {
			// 跳过空白和注释
			while (i < n) {
				char c = s[i];
				if (c == '\n') { nLine++; i++; }
				else if (c == ' ' || c == '\t' || c == '\r' || c == '\f' || c == '\u000B' || c == '\uFEFF') i++;
				else if (c == '/' && i + 1 < n && s[i + 1] == '/') { while (i < n && s[i] != '\n') i++; }
				else if (c == '/' && i + 1 < n && s[i + 1] == '*') {
					int nStart = nLine;
					i += 2;
					while (i < n && !(s[i] == '*' && i + 1 < n && s[i + 1] == '/')) { if (s[i] == '\n') nLine++; i++; }
					if (i >= n) SynErr(nStart, "注释没有结束");
					i += 2;
				}
				else break;
			}
			if (i >= n) {   // 结尾记号算在最后一个记号所在的行
				AddTok(K_EOF, "程序结尾", 0, tokList.isEmpty() ? 1 : tokList.get(tokList.size() - 1).nLine);
				return;
			}
			char c = s[i];
			int nStart = i;
			if (IsAlpha(c)) {
				while (i < n && (IsAlpha(s[i]) || IsDigit(s[i]))) i++;
				AddTok(K_ID, new String(s, nStart, i - nStart), 0, nLine);
			}
			else if (IsDigit(c) || (c == '.' && i + 1 < n && IsDigit(s[i + 1]))) {
				boolean bReal = false;
				while (i < n && IsDigit(s[i])) i++;
				if (i < n && s[i] == '.') { bReal = true; i++; while (i < n && IsDigit(s[i])) i++; }
				if (i < n && (s[i] == 'e' || s[i] == 'E')) {
					int j = i + 1;
					if (j < n && (s[j] == '+' || s[j] == '-')) j++;
					if (j >= n || !IsDigit(s[j])) SynErr(nLine, "实数的指数部分错误");
					bReal = true;
					i = j;
					while (i < n && IsDigit(s[i])) i++;
				}
				String t = new String(s, nStart, i - nStart);
				double d = Double.parseDouble(t);
				// 超出 int 范围的整数常量当作实数, 保留它的大小
				AddTok(bReal || d > Integer.MAX_VALUE ? K_REAL : K_INT, t, d, nLine);
			}
			else if (c == '"' || c == '\'') {
				StringBuilder sb = new StringBuilder();
				i++;
				while (i < n && s[i] != c && s[i] != '\n') {
					char ch = s[i++];
					if (ch == '\\' && i < n && s[i] != '\n') {
						ch = s[i++];
						if (ch == 'n') ch = '\n';
						else if (ch == 't') ch = '\t';
						// \\ \" \' 就是字符本身
					}
					sb.append(ch);
				}
				if (i >= n || s[i] != c) SynErr(nLine, c == '"' ? "字符串没有结束" : "字符常量没有结束");
				i++;
				if (c == '"') AddTok(K_STR, sb.toString(), 0, nLine);
				else if (sb.length() != 1) SynErr(nLine, "字符常量必须正好是一个字符");
				else AddTok(K_INT, new String(s, nStart, i - nStart), sb.charAt(0), nLine);
			}
			else if (i + 1 < n && OPS2.contains(" " + c + s[i + 1] + " ")) {
				AddTok(K_OP, new String(s, i, 2), 0, nLine);
				i += 2;
			}
			else if (OPS1.indexOf(c) >= 0) {
				AddTok(K_OP, String.valueOf(c), 0, nLine);
				i++;
			}
			else SynErr(nLine, "非法字符 '" + c + "'");
		}
	}

	/*语法分析和代码生成*********************/
	private Tok Cur() {
		return tokList.get(p);
	}

	private int Line() {
		return tokList.get(p).nLine;
	}

	private boolean IsOp(int i, String s) {
		Tok t = tokList.get(Math.min(i, tokList.size() - 1));
		return t.nKind == K_OP && t.str.equals(s);
	}

	private boolean Is(String s) {
		Tok t = Cur();
		return (t.nKind == K_OP || t.nKind == K_ID) && t.str.equals(s);
	}

	private boolean Accept(String s) {
		if (!Is(s)) return false;
		p++;
		return true;
	}

	private void Expect(String s) {
		// 缺少的符号算在前一个记号所在的行
		if (!Accept(s)) SynErr(tokList.get(Math.max(p - 1, 0)).nLine, "缺少 " + s + " (遇到 " + Cur().str + ")");
	}

	private static boolean IsKeyword(String s) {
		return KEYWORDS.contains(" " + s + " ");
	}

	private String ExpectId() {
		Tok t = Cur();
		if (t.nKind != K_ID || IsKeyword(t.str)) SynErr(t.nLine, "这里应该是一个名字 (遇到 " + t.str + ")");
		p++;
		return t.str;
	}

	/** 类型关键字的类型, 不是类型关键字返回 -1 */
	private static int TypeOf(Tok t) {
		if (t.nKind != K_ID) return -1;
		if (t.str.equals("int") || t.str.equals("char")) return T_INT;
		if (t.str.equals("float") || t.str.equals("double")) return T_REAL;
		if (t.str.equals("void")) return T_VOID;
		return -1;
	}

	private void Emit(int n) {
		if (nCodeLen == nCode.length) {
			nCode = Arrays.copyOf(nCode, nCodeLen * 2);
			nCodeLine = Arrays.copyOf(nCodeLine, nCodeLen * 2);
		}
		nCode[nCodeLen] = n;
		nCodeLine[nCodeLen] = tokList.isEmpty() ? 0 : tokList.get(Math.max(p - 1, 0)).nLine;
		nCodeLen++;
	}

	private void Emit2(int nOp, int a) {
		Emit(nOp);
		Emit(a);
	}

	/** 发出一条跳转指令, 返回它的目标地址所在的位置, 以后用 Patch 填上 */
	private int EmitJ(int nOp) {
		Emit2(nOp, -1);
		return nCodeLen - 1;
	}

	private void Patch(int nAt) {
		nCode[nAt] = nCodeLen;
	}

	private int AddStr(String s) {
		strConst.add(s);
		return strConst.size() - 1;
	}

	/** 把栈顶的值从类型 nFrom 转换成 nTo (只有实数存入整数要截断) */
	private void Convert(int nFrom, int nTo) {
		if (nFrom == T_REAL && nTo == T_INT) Emit(D2I);
	}

	/** 先找出所有函数的名字, 返回类型和参数, 这样函数可以在定义之前调用 */
	private void PreScan() {
		int nDepth = 0;
		for (int i = 0; i < tokList.size() - 1; i++) {
			Tok t = tokList.get(i);
			if (t.nKind == K_OP) {
				if (t.str.equals("(") || t.str.equals("{") || t.str.equals("[")) nDepth++;
				else if (t.str.equals(")") || t.str.equals("}") || t.str.equals("]")) nDepth--;
				continue;
			}
			if (nDepth != 0 || t.nKind != K_ID || IsKeyword(t.str) || !IsOp(i + 1, "(")) continue;
			Tok q = i > 0 ? tokList.get(i - 1) : null;
			if (q != null && TypeOf(q) < 0 && !(q.nKind == K_OP && (q.str.equals(";") || q.str.equals("}")))) continue;
			if (funcMap.containsKey(t.str)) continue;   // 重复定义, 编译到那里时报错
			Func f = new Func();
			f.strName = t.str;
			f.nType = q != null && TypeOf(q) >= 0 ? TypeOf(q) : T_INT;
			f.nTok = i;
			ArrayList<Integer> types = new ArrayList<Integer>();
			int j = i + 2;
			boolean bVoid = tokList.get(j).str.equals("void") && IsOp(j + 1, ")");
			if (!IsOp(j, ")") && !bVoid) {
				while (true) {
					types.add(TypeOf(tokList.get(j)) == T_REAL ? T_REAL : T_INT);
					int d = 0;
					while (tokList.get(j).nKind != K_EOF && !(d == 0 && (IsOp(j, ",") || IsOp(j, ")")))) {
						if (IsOp(j, "(")) d++;
						else if (IsOp(j, ")")) d--;
						j++;
					}
					if (!IsOp(j, ",")) break;
					j++;
				}
			}
			f.nArgs = types.size();
			f.nArgType = new int[f.nArgs];
			for (int k = 0; k < f.nArgs; k++) f.nArgType[k] = types.get(k);
			f.nIndex = funcList.size();
			funcList.add(f);
			funcMap.put(f.strName, f);
		}
	}

	private void TopDecl() {
		int nType = TypeOf(Cur());
		boolean bHasType = nType >= 0;
		if (bHasType) p++;
		else nType = T_INT;
		int nNameTok = p;
		ExpectId();
		if (Is("(")) {
			FuncDef(nNameTok, nType);
			return;
		}
		if (!bHasType) SynErr(tokList.get(nNameTok).nLine, "缺少类型 (int, char, float 或 double)");
		if (nType == T_VOID) SynErr(tokList.get(nNameTok).nLine, "变量不能是 void 类型");
		p = nNameTok;
		DeclList(nType, true);
	}

	private Sym FindSym(String s) {
		for (int i = symList.size() - 1; i >= 0; i--)
			if (symList.get(i).strName.equals(s)) return symList.get(i);
		return null;
	}

	private Sym Declare(int nLine, String strName, int nType, int nSize, boolean bGlobal) {
		for (int i = symList.size() - 1; i >= 0 && symList.get(i).nScope == nScope; i--)
			if (symList.get(i).strName.equals(strName)) {
				Err(nLine, "重复声明的名字 " + strName);
				break;
			}
		if (bGlobal && funcMap.containsKey(strName)) Err(nLine, "重复声明的名字 " + strName);
		Sym s = new Sym();
		s.strName = strName; s.nType = nType; s.nSize = nSize; s.bGlobal = bGlobal; s.nScope = nScope;
		int nLen = Math.max(nSize, 1);
		if (bGlobal) {
			s.nAddr = nGlobalSize;
			nGlobalSize += nLen;
			if (nGlobalSize > MAX_ARRAY) SynErr(nLine, "全局变量太大");
		}
		else {
			s.nAddr = nLocalNext;
			nLocalNext += nLen;
			nLocalMax = Math.max(nLocalMax, nLocalNext);
		}
		symList.add(s);
		return s;
	}

	/** 变量声明: 类型之后的 a, b = 1, c[10]; */
	private void DeclList(int nType, boolean bGlobal) {
		do {
			int nLine = Line();
			String strName = ExpectId();
			int nSize = 0;
			if (Accept("[")) {
				Tok t = Cur();
				if (t.nKind != K_INT || t.dVal < 1 || t.dVal > MAX_ARRAY)
					SynErr(t.nLine, "数组大小必须是 1 到 " + MAX_ARRAY + " 之间的整数常量");
				nSize = (int) t.dVal;
				p++;
				Expect("]");
			}
			Sym s = Declare(nLine, strName, nType, nSize, bGlobal);
			if (Accept("=")) {
				if (nSize > 0) Err(nLine, "数组 " + strName + " 缺少下标");
				if (bGlobal) nCode[nChain] = nCodeLen;
				Emit2(bGlobal ? PUSHI : LADDR, s.nAddr);
				Convert(Expr(), nType);
				Emit(STORE);
				Emit(POP);
				if (bGlobal) nChain = EmitJ(JMP);
			}
			else if (!bGlobal) {
				// 局部变量每次声明时清零
				Emit(CLR); Emit(s.nAddr); Emit(Math.max(nSize, 1));
			}
		} while (Accept(","));
		Expect(";");
	}

	private int OpenScope() {
		nScope++;
		return nLocalNext;
	}

	private void CloseScope(int nSaveLocal) {
		while (!symList.isEmpty() && symList.get(symList.size() - 1).nScope == nScope) symList.remove(symList.size() - 1);
		nScope--;
		nLocalNext = nSaveLocal;
	}

	private void FuncDef(int nNameTok, int nType) {
		Tok tn = tokList.get(nNameTok);
		Func f = funcMap.get(tn.str);
		// 和全局变量同名的由 Declare 报告
		if (f == null || f.nTok != nNameTok || sysNames.contains(tn.str)) {
			Err(tn.nLine, "重复声明的名字 " + tn.str);
			f = new Func();   // 照样编译, 但不会被调用
			f.nType = nType;
		}
		f.nAddr = nCodeLen;
		curFunc = f;
		nLocalNext = 0;
		nLocalMax = 0;
		int nSave = OpenScope();
		Expect("(");
		if (Is("void") && IsOp(p + 1, ")")) p++;
		if (!Is(")")) {
			do {
				int nT = TypeOf(Cur());
				if (nT < 0 || nT == T_VOID) SynErr(Line(), "参数缺少类型 (遇到 " + Cur().str + ")");
				p++;
				int nLine = Line();
				Declare(nLine, ExpectId(), nT, 0, false);
			} while (Accept(","));
		}
		Expect(")");
		Expect("{");
		Block();
		Emit2(PUSHI, 0);   // 没有 return 时返回 0
		Emit(RET);
		f.nFrame = nLocalMax;
		CloseScope(nSave);
		curFunc = null;
	}

	/** { 之后直到 } 的语句 */
	private void Block() {
		while (!Accept("}")) {
			if (Cur().nKind == K_EOF) SynErr(Line(), "缺少 }");
			Statement();
		}
	}

	private void BeginLoop() {
		brkStack.add(new ArrayList<Integer>());
		contStack.add(new ArrayList<Integer>());
	}

	private void EndLoop(int nBreakTo, int nContTo) {
		for (int n : brkStack.remove(brkStack.size() - 1)) nCode[n] = nBreakTo;
		for (int n : contStack.remove(contStack.size() - 1)) nCode[n] = nContTo;
	}

	private void Statement() {
		Tok t = Cur();
		int nType = TypeOf(t);
		if (nType >= 0) {
			if (nType == T_VOID) SynErr(t.nLine, "变量不能是 void 类型");
			p++;
			DeclList(nType, false);
		}
		else if (Accept(";")) {
		}
		else if (Accept("{")) {
			int nSave = OpenScope();
			Block();
			CloseScope(nSave);
		}
		else if (Accept("if")) {
			Expect("(");
			Expr();
			Expect(")");
			int nJz = EmitJ(JZ);
			Statement();
			if (Accept("else")) {
				int nJmp = EmitJ(JMP);
				Patch(nJz);
				Statement();
				Patch(nJmp);
			}
			else Patch(nJz);
		}
		else if (Accept("while")) {
			int nTop = nCodeLen;
			Expect("(");
			Expr();
			Expect(")");
			int nJz = EmitJ(JZ);
			BeginLoop();
			Statement();
			Emit2(JMP, nTop);
			EndLoop(nCodeLen, nTop);
			Patch(nJz);
		}
		else if (Accept("do")) {
			int nTop = nCodeLen;
			BeginLoop();
			Statement();
			Expect("while");
			Expect("(");
			int nCond = nCodeLen;
			Expr();
			Expect(")");
			Expect(";");
			Emit2(JNZ, nTop);
			EndLoop(nCodeLen, nCond);
		}
		else if (Accept("for")) {
			// for (初始; 条件; 增量) 语句 的代码: 初始 L1: 条件 JZ 结束; JMP L3; L2: 增量 JMP L1; L3: 语句 JMP L2
			int nSave = OpenScope();
			Expect("(");
			int nT = TypeOf(Cur());
			if (nT >= 0) {
				if (nT == T_VOID) SynErr(Line(), "变量不能是 void 类型");
				p++;
				DeclList(nT, false);
			}
			else if (!Accept(";")) {
				Expr();
				Emit(POP);
				Expect(";");
			}
			int nCond = nCodeLen, nJz = -1;
			if (!Is(";")) {
				Expr();
				nJz = EmitJ(JZ);
			}
			Expect(";");
			int nJBody = EmitJ(JMP);
			int nInc = nCodeLen;
			if (!Is(")")) {
				Expr();
				Emit(POP);
			}
			Emit2(JMP, nCond);
			Expect(")");
			Patch(nJBody);
			BeginLoop();
			Statement();
			Emit2(JMP, nInc);
			EndLoop(nCodeLen, nInc);
			if (nJz >= 0) Patch(nJz);
			CloseScope(nSave);
		}
		else if (Is("break") || Is("continue")) {
			boolean bBreak = Is("break");
			p++;
			if (brkStack.isEmpty()) Err(t.nLine, t.str + " 不在循环之中");
			else (bBreak ? brkStack : contStack).get(brkStack.size() - 1).add(EmitJ(JMP));
			Expect(";");
		}
		else if (Accept("return")) {
			if (Is(";")) Emit2(PUSHI, 0);
			else {
				int nT2 = Expr();
				if (curFunc.nType == T_VOID) {
					Emit(POP);
					Emit2(PUSHI, 0);
				}
				else Convert(nT2, curFunc.nType);
			}
			Emit(RET);
			Expect(";");
		}
		else {
			Expr();
			Emit(POP);
			Expect(";");
		}
	}

	/** 表达式, 返回它的类型 (T_INT 或 T_REAL) */
	private int Expr() {
		Tok t = Cur();
		if (t.nKind == K_ID && !IsKeyword(t.str) && !IsOp(p + 1, "(")) {
			// 向前看: 变量 (可能带下标) 之后是赋值运算符就是赋值
			int q = p + 1;
			if (IsOp(q, "[")) {
				int d = 0;
				do {
					if (IsOp(q, "[")) d++;
					else if (IsOp(q, "]")) d--;
					q++;
				} while (d > 0 && tokList.get(q).nKind != K_EOF);
			}
			Tok o = tokList.get(q);
			if (o.nKind == K_OP && " = += -= *= /= %= ".contains(" " + o.str + " ")) {
				int nType = LValue();
				p++;
				if (o.str.equals("=")) Convert(Expr(), nType);
				else {
					Emit(DUP);
					Emit(LOAD);
					Convert(Arith(o.str.substring(0, 1), nType, Expr()), nType);
				}
				Emit(STORE);
				return nType;
			}
		}
		return Logic(true);
	}

	private int Arith(String strOp, int nA, int nB) {
		boolean bReal = nA == T_REAL || nB == T_REAL;
		Emit((bReal ? DADD : IADD) + "+-*/%".indexOf(strOp));
		return bReal ? T_REAL : T_INT;
	}

	/** || (bOr) 或 && , 短路求值, 结果是 1 或 0 */
	private int Logic(boolean bOr) {
		int t = bOr ? Logic(false) : Binary(0);
		String s = bOr ? "||" : "&&";
		if (!Is(s)) return t;
		ArrayList<Integer> jumps = new ArrayList<Integer>();
		jumps.add(EmitJ(bOr ? JNZ : JZ));
		while (Accept(s)) {
			if (bOr) Logic(false);
			else Binary(0);
			jumps.add(EmitJ(bOr ? JNZ : JZ));
		}
		Emit2(PUSHI, bOr ? 0 : 1);
		int nEnd = EmitJ(JMP);
		for (int n : jumps) Patch(n);
		Emit2(PUSHI, bOr ? 1 : 0);
		Patch(nEnd);
		return T_INT;
	}

	/** 二元运算: 0 相等, 1 比较, 2 加减, 3 乘除 */
	private int Binary(int nLevel) {
		if (nLevel == LEVELS.length) return Unary();
		int t = Binary(nLevel + 1);
		while (true) {
			String strOp = Cur().nKind == K_OP ? Cur().str : "";
			if (!Arrays.asList(LEVELS[nLevel]).contains(strOp)) return t;
			p++;
			int t2 = Binary(nLevel + 1);
			if (nLevel < 2) {
				Emit(EQ + Arrays.asList(CMP_OPS).indexOf(strOp));
				t = T_INT;
			}
			else t = Arith(strOp, t, t2);
		}
	}

	private int Unary() {
		if (Accept("-")) {
			int t = Unary();
			Emit(t == T_REAL ? DNEG : INEG);
			return t;
		}
		if (Accept("!")) {
			Unary();
			Emit(NOT);
			return T_INT;
		}
		if (Is("++") || Is("--")) {
			int nDelta = Is("++") ? 1 : -1;
			p++;
			if (Cur().nKind != K_ID || IsKeyword(Cur().str)) SynErr(Line(), "++ 和 -- 只能用于变量");
			int t = LValue();
			Emit(INC); Emit(nDelta); Emit(0); Emit(t);
			return t;
		}
		return Primary();
	}

	private int Primary() {
		Tok t = Cur();
		if (t.nKind == K_INT) {
			p++;
			Emit2(PUSHI, (int) t.dVal);
			return T_INT;
		}
		if (t.nKind == K_REAL) {
			p++;
			constList.add(t.dVal);
			Emit2(PUSHD, constList.size() - 1);
			return T_REAL;
		}
		if (t.nKind == K_STR) {
			p++;
			Err(t.nLine, "字符串只能用作 printf 的参数");
			Emit2(PUSHI, 0);
			return T_INT;
		}
		if (Accept("(")) {
			int n = Expr();
			Expect(")");
			return n;
		}
		if (t.nKind == K_ID && !IsKeyword(t.str)) {
			if (IsOp(p + 1, "(")) return Call();
			int n = LValue();
			if (Is("++") || Is("--")) {
				Emit(INC); Emit(Is("++") ? 1 : -1); Emit(1); Emit(n);
				p++;
			}
			else Emit(LOAD);
			return n;
		}
		SynErr(t.nLine, "意外的符号 " + t.str);
		return T_INT;
	}

	/** 变量或数组元素: 发出求它地址的代码, 返回它的类型 */
	private int LValue() {
		Tok t = Cur();
		p++;
		Sym s = FindSym(t.str);
		if (s == null) {
			Err(t.nLine, "未声明的变量 " + t.str);
			s = new Sym();
			s.bGlobal = true;
			s.nType = T_INT;
		}
		Emit2(s.bGlobal ? PUSHI : LADDR, s.nAddr);
		if (Accept("[")) {
			Convert(Expr(), T_INT);
			Expect("]");
			if (s.nSize > 0) {
				Emit(INDEX); Emit(s.nSize); Emit(AddStr(t.str));
			}
			else {
				if (s.strName != null) Err(t.nLine, t.str + " 不是数组, 不能用下标");
				Emit(POP);
			}
		}
		else if (s.nSize > 0) Err(t.nLine, "数组 " + t.str + " 缺少下标");
		return s.nType;
	}

	/** 函数调用: 用户函数用 CALL, 系统函数用 SYS (后面跟每个参数的类型) */
	private int Call() {
		Tok t = Cur();
		p += 2;
		Func f = funcMap.get(t.str);
		int nSys = f == null ? sysNames.indexOf(t.str) : -1;
		if (f == null && nSys < 0) Err(t.nLine, "未定义的函数 " + t.str);
		boolean bPrintf = t.str.equals("printf") && nSys >= 0;
		ArrayList<Integer> kinds = new ArrayList<Integer>();
		if (!Is(")")) {
			do {
				Tok a = Cur();
				int k;
				if (bPrintf && a.nKind == K_STR && (IsOp(p + 1, ",") || IsOp(p + 1, ")"))) {
					p++;
					Emit2(PUSHI, AddStr(a.str));
					k = T_STR;
				}
				else {
					k = Expr();
					if (f != null && kinds.size() < f.nArgs) Convert(k, f.nArgType[kinds.size()]);
				}
				kinds.add(k);
			} while (Accept(","));
		}
		Expect(")");
		int n = kinds.size();
		int nNeed = f != null ? f.nArgs : nSys >= 0 ? sysArgs.get(nSys) : -1;
		if (nNeed >= 0 && n != nNeed)
			Err(t.nLine, "函数 " + t.str + " 的参数个数不对 (应该是 " + nNeed + " 个, 实际是 " + n + " 个)");
		if (bPrintf && (n == 0 || kinds.get(0) != T_STR)) Err(t.nLine, "printf 的第一个参数必须是字符串");
		if (f != null) {
			Emit2(CALL, f.nIndex);
			return f.nType == T_REAL ? T_REAL : T_INT;
		}
		Emit(SYS); Emit(nSys); Emit(n);
		for (int k : kinds) Emit(k);
		// printf, sleep 和 HasXxx 返回整数, 其余系统函数是传感器读数, 返回实数
		return bPrintf || t.str.equals("sleep") || t.str.startsWith("Has") || nSys < 0 ? T_INT : T_REAL;
	}

	/*运行*********************/
	public void run() {
		if (nRunState == 0) return;
		if (handler != null) handler.removeMessages(MSG_STEP);
		if (dMem == null || dMem.length != nGlobalSize + STACK_SIZE) dMem = new double[nGlobalSize + STACK_SIZE];
		else Arrays.fill(dMem, 0, nGlobalSize, 0);
		nPc = 0;
		nSp = nGlobalSize - 1;
		nFp = nGlobalSize;
		nDepth = 0;
		sbOut.setLength(0);
		strOut = "";
		nRunState = 2;
		ExecuteCode();
	}

	public void stop() {
		if (nRunState < 2) return;
		if (handler != null) handler.removeMessages(MSG_STEP);
		nRunState = 1;
		NewLine();
		sbOut.append("程序已被停止!\n");
		strOut = sbOut.toString();
	}

	private void NewLine() {
		if (sbOut.length() > 0 && sbOut.charAt(sbOut.length() - 1) != '\n') sbOut.append('\n');
	}

	/** 执行一步: 最多 STEP_COUNT 条指令 */
	public void ExecuteCode() {
		if (nRunState < 2) return;
		nRunState = 2;
		int[] c = nCode;
		double[] m = dMem;
		int pc = nPc, sp = nSp, fp = nFp, pc0 = pc, a, b;
		int nEnd = 0;   // 0 这一步的指令用完, 1 程序结束, 2 sleep, 3 运行错误
		try {
			for (int nCount = 0; nCount < STEP_COUNT && nEnd == 0; nCount++) {
				pc0 = pc;
				switch (c[pc++]) {
				case HALT: nEnd = 1; break;
				case PUSHI: m[++sp] = c[pc++]; break;
				case PUSHD: m[++sp] = dConst[c[pc++]]; break;
				case LADDR: m[++sp] = fp + c[pc++]; break;
				case INDEX:
					a = (int) m[sp--];
					if (a < 0 || a >= c[pc])
						throw new RunErr("数组 " + strConst.get(c[pc + 1]) + " 的下标 " + a + " 越界 (应在 0 到 " + (c[pc] - 1) + " 之间)");
					m[sp] += a;
					pc += 2;
					break;
				case LOAD: m[sp] = m[(int) m[sp]]; break;
				case STORE: m[(int) m[sp - 1]] = m[sp]; m[sp - 1] = m[sp]; sp--; break;
				case DUP: m[sp + 1] = m[sp]; sp++; break;
				case POP: sp--; break;
				case INC: {   // 操作数: 增量, 是否后缀, 类型
					a = (int) m[sp];
					double v = m[a], nv = c[pc + 2] == T_REAL ? v + c[pc] : (double) ((int) v + c[pc]);
					m[a] = nv;
					m[sp] = c[pc + 1] != 0 ? v : nv;
					pc += 3;
					break;
				}
				case CLR: a = fp + c[pc]; Arrays.fill(m, a, a + c[pc + 1], 0); pc += 2; break;
				case IADD: sp--; m[sp] = (int) m[sp] + (int) m[sp + 1]; break;
				case ISUB: sp--; m[sp] = (int) m[sp] - (int) m[sp + 1]; break;
				case IMUL: sp--; m[sp] = (int) m[sp] * (int) m[sp + 1]; break;
				case IDIV:
				case IMOD:
					sp--;
					b = (int) m[sp + 1];
					if (b == 0) throw new RunErr("除数为零");
					m[sp] = c[pc0] == IDIV ? (int) m[sp] / b : (int) m[sp] % b;
					break;
				case DADD: sp--; m[sp] += m[sp + 1]; break;
				case DSUB: sp--; m[sp] -= m[sp + 1]; break;
				case DMUL: sp--; m[sp] *= m[sp + 1]; break;
				case DDIV: sp--; m[sp] /= m[sp + 1]; break;
				case DMOD: sp--; m[sp] %= m[sp + 1]; break;
				case INEG: m[sp] = -(int) m[sp]; break;
				case DNEG: m[sp] = -m[sp]; break;
				case NOT: m[sp] = m[sp] == 0 ? 1 : 0; break;
				case D2I: m[sp] = (int) m[sp]; break;
				case EQ: sp--; m[sp] = m[sp] == m[sp + 1] ? 1 : 0; break;
				case NE: sp--; m[sp] = m[sp] != m[sp + 1] ? 1 : 0; break;
				case LT: sp--; m[sp] = m[sp] < m[sp + 1] ? 1 : 0; break;
				case LE: sp--; m[sp] = m[sp] <= m[sp + 1] ? 1 : 0; break;
				case GT: sp--; m[sp] = m[sp] > m[sp + 1] ? 1 : 0; break;
				case GE: sp--; m[sp] = m[sp] >= m[sp + 1] ? 1 : 0; break;
				case JMP: pc = c[pc]; break;
				case JZ: pc = m[sp--] == 0 ? c[pc] : pc + 1; break;
				case JNZ: pc = m[sp--] != 0 ? c[pc] : pc + 1; break;
				case CALL: {
					Func f = funcList.get(c[pc++]);
					if (nDepth >= MAX_DEPTH) throw new RunErr("函数调用嵌套太深 (超过 " + MAX_DEPTH + " 层)");
					nRetPc[nDepth] = pc;
					nRetFp[nDepth] = fp;
					nDepth++;
					fp = sp - f.nArgs + 1;   // 参数就是前几个局部变量
					sp = fp + f.nFrame - 1;
					if (sp + 1024 >= m.length) throw new RunErr("栈溢出, 局部变量太大");
					pc = f.nAddr;
					break;
				}
				case RET: {
					double v = m[sp];
					sp = fp;
					m[sp] = v;
					nDepth--;
					fp = nRetFp[nDepth];
					pc = nRetPc[nDepth];
					break;
				}
				case SYS: {
					int n = c[pc + 1];
					a = sp - n + 1;
					double r = SysCall(c[pc], m, a, n, pc + 2);
					pc += 2 + n;
					sp = a;
					m[sp] = r;
					if (nSleepMs >= 0) nEnd = 2;
					break;
				}
				default: throw new RunErr("非法指令");
				}
			}
		}
		catch (RunErr e) {
			nEnd = 3;
			RunError(nCodeLine[pc0], e.getMessage());
		}
		catch (ArrayIndexOutOfBoundsException e) {
			nEnd = 3;
			RunError(nCodeLine[pc0], "栈溢出");
		}
		nPc = pc;
		nSp = sp;
		nFp = fp;
		strOut = sbOut.toString();
		if (nEnd == 1 || nEnd == 3) nRunState = 1;
		else {
			nRunState = 3;
			if (handler != null) {
				if (nEnd == 2) handler.sendEmptyMessageDelayed(MSG_STEP, nSleepMs);
				else handler.sendEmptyMessage(MSG_STEP);
			}
		}
	}

	private void RunError(int nLine, String s) {
		NewLine();
		String strSrc = nLine >= 1 && nLine <= strLines.length ? strLines[nLine - 1] : "";
		sbOut.append("第" + nLine + "行: 运行错误, " + s + " : \"" + strSrc + "\"\n");
	}

	/** 系统函数: 参数在 m[a] 到 m[a + n - 1], 参数的类型在 nCode[nKind] 开始 */
	private double SysCall(int k, double[] m, int a, int n, int nKind) {
		String s = sysNames.get(k);
		nSleepMs = -1;
		switch (s) {
		case "printf": return Printf(m, a, n, nKind);
		case "sleep": nSleepMs = Math.max(0, (long) m[a]); return 0;
		case "AccX": return dAccX;
		case "AccY": return dAccY;
		case "AccZ": return dAccZ;
		case "MagX": return dMagX;
		case "MagY": return dMagY;
		case "MagZ": return dMagZ;
		case "GyroX": return dGyroX;
		case "GyroY": return dGyroY;
		case "GyroZ": return dGyroZ;
		case "Light": return dLight;
		case "Pressure": return dPressure;
		case "Temperature": return dTemperature;
		case "Distance": return dDistance;
		case "Humidity": return dHumidity;
		case "PosX": return dPosX;
		case "PosY": return dPosY;
		case "PosZ": return dPosZ;
		case "HasAcc": return nAcc;
		case "HasMag": return nMag;
		case "HasGyro": return nGyro;
		case "HasDistance": return nDistance;
		case "HasTemperature": return nTemperature;
		case "HasLight": return nLight;
		case "HasPressure": return nPressure;
		case "HasHumidity": return nHumidity;
		case "HasGps": return nGps;
		default: throw new RunErr("系统函数 " + s + " 没有实现");
		}
	}

	/*printf*********************/
	private int Printf(double[] m, int a, int n, int nKind) {
		String f = strConst.get((int) m[a]);
		int nLen0 = sbOut.length(), nArg = 1, nF = f.length();
		for (int i = 0; i < nF; i++) {
			char ch = f.charAt(i);
			if (ch != '%') {
				sbOut.append(ch);
				continue;
			}
			int j = i + 1, nWidth = 0, nPrec = -1;
			String strFlags = "";
			while (j < nF && "-+ 0#".indexOf(f.charAt(j)) >= 0) strFlags += f.charAt(j++);
			while (j < nF && IsDigit(f.charAt(j))) nWidth = nWidth * 10 + f.charAt(j++) - '0';
			if (j < nF && f.charAt(j) == '.') {
				nPrec = 0;
				j++;
				while (j < nF && IsDigit(f.charAt(j))) nPrec = nPrec * 10 + f.charAt(j++) - '0';
			}
			char cv = j < nF ? f.charAt(j) : ' ';
			if (cv == '%') sbOut.append('%');
			else if ("dicfegs".indexOf(cv) < 0) {
				sbOut.append(f, i, Math.min(j + 1, nF));   // 不认识的格式照原样输出
			}
			else {
				int nk = T_INT;
				double v = 0;
				String sv = "";
				if (nArg < n) {
					nk = nCode[nKind + nArg];
					if (nk == T_STR) sv = strConst.get((int) m[a + nArg]);
					else v = m[a + nArg];
					nArg++;
				}
				if (cv == 's' && nk == T_INT) sv = String.valueOf((long) v);   // %s 遇到数值就照 %d 或 %g 输出
				else if (cv == 's' && nk == T_REAL) sv = FormatOne('g', "", 0, -1, "", v);
				sbOut.append(FormatOne(cv, strFlags, nWidth, nPrec, sv, v));
			}
			i = j;
		}
		return sbOut.length() - nLen0;
	}

	/** 按 C 的规则格式化一项 */
	private static String FormatOne(char cv, String strFlags, int nWidth, int nPrec, String sv, double v) {
		String strSign = "", strBody;
		boolean bNum = true, bAlt = strFlags.indexOf('#') >= 0;
		boolean bNeg = Double.doubleToRawLongBits(v) < 0 && !Double.isNaN(v);
		if (cv == 's') {
			strBody = nPrec >= 0 && nPrec < sv.length() ? sv.substring(0, nPrec) : sv;
			bNum = false;
		}
		else if (cv == 'c') {
			strBody = String.valueOf((char) (int) v);
			bNum = false;
		}
		else if (cv == 'd' || cv == 'i') {
			long x = (long) v;   // 实数截断
			bNeg = x < 0;
			strBody = Long.toString(Math.abs(x));
			if (nPrec >= 0) {
				while (strBody.length() < nPrec) strBody = "0" + strBody;
				if (nPrec == 0 && x == 0) strBody = "";
			}
		}
		else if (Double.isNaN(v)) strBody = "nan";
		else if (Double.isInfinite(v)) strBody = "inf";
		else strBody = FormatReal(cv, Math.abs(v), nPrec < 0 ? 6 : nPrec, bAlt);
		if (bNum) strSign = bNeg ? "-" : strFlags.indexOf('+') >= 0 ? "+" : strFlags.indexOf(' ') >= 0 ? " " : "";
		int nPad = nWidth - strSign.length() - strBody.length();
		if (nPad <= 0) return strSign + strBody;
		String strPad = new String(new char[nPad]);
		if (strFlags.indexOf('-') >= 0) return strSign + strBody + strPad.replace('\0', ' ');
		if (strFlags.indexOf('0') >= 0 && bNum && Character.isDigit(strBody.isEmpty() ? ' ' : strBody.charAt(0))
			&& !((cv == 'd' || cv == 'i') && nPrec >= 0))
			return strSign + strPad.replace('\0', '0') + strBody;
		return strPad.replace('\0', ' ') + strSign + strBody;
	}

	/** 非负实数 x 按 %f %e %g 格式化 (舍入按精确的二进制值, 和 C 一样) */
	private static String FormatReal(char cv, double x, int nPrec, boolean bAlt) {
		if (cv == 'f') {
			String s = new BigDecimal(x).setScale(nPrec, RoundingMode.HALF_EVEN).toPlainString();
			return nPrec == 0 && bAlt ? s + "." : s;
		}
		if (cv == 'e') return FormatE(x, nPrec, bAlt);
		// %g: P 位有效数字, X 是按 %e 舍入后的指数
		int nP = nPrec == 0 ? 1 : nPrec;
		int nX = x == 0 ? 0 : Exp10(new BigDecimal(x).round(new MathContext(nP, RoundingMode.HALF_EVEN)));
		String s = nP > nX && nX >= -4 ? FormatReal('f', x, nP - 1 - nX, bAlt) : FormatE(x, nP - 1, bAlt);
		if (bAlt) return s;
		int e = s.indexOf('e');
		String strMant = e < 0 ? s : s.substring(0, e), strExp = e < 0 ? "" : s.substring(e);
		if (strMant.indexOf('.') >= 0) {
			strMant = strMant.replaceAll("0+$", "");
			if (strMant.endsWith(".")) strMant = strMant.substring(0, strMant.length() - 1);
		}
		return strMant + strExp;
	}

	private static int Exp10(BigDecimal bd) {
		return bd.precision() - bd.scale() - 1;
	}

	private static String FormatE(double x, int nPrec, boolean bAlt) {
		String strDigits = "0";
		int nExp = 0;
		if (x != 0) {
			BigDecimal bd = new BigDecimal(x).round(new MathContext(nPrec + 1, RoundingMode.HALF_EVEN));
			nExp = Exp10(bd);
			strDigits = bd.unscaledValue().toString();
		}
		StringBuilder sb = new StringBuilder(strDigits);
		while (sb.length() < nPrec + 1) sb.append('0');
		sb.setLength(nPrec + 1);
		if (nPrec > 0 || bAlt) sb.insert(1, '.');
		sb.append(nExp < 0 ? "e-" : "e+");
		if (Math.abs(nExp) < 10) sb.append('0');
		return sb.append(Math.abs(nExp)).toString();
	}
}
