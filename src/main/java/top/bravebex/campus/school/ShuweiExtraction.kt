/*
 * Builds JavaScript source strings that run inside a WebView page on the school portal and send
 * results back through window globals or a return value. profileScript and recordsScript fetch
 * HTML pages with the page's cookies and parse them with DOMParser. Their work finishes
 * asynchronously, so the host must poll window.__eamsProfile / __eamsProfileError, or
 * window.__eamsRecords (set only after both page fetches settle, with any per-page error inside
 * the JSON). semesterScript returns at once either the semester id as a string or a message
 * starting with __EAMS_ERROR__. Each async script resets its globals to null first, so a result
 * left over from an earlier run is not read as fresh.
 */
package top.bravebex.campus.school

// 在 WebView 内执行的 JS：取学期 id、抓取学生信息 / 考试成绩页、拉取课表 JSON。
object ShuweiExtraction {

    // 学籍信息：拉取学生信息页 HTML，按"标签 → 其后的文本"抽取各字段，结果写入 window.__eamsProfile。
    val profileScript: String = """(function(){
  window.__eamsProfile=null; window.__eamsProfileError=null;
  var LABELS=['学号','培养类型','管理部门','年级','学历层次','学生类别','专业院系','专业','专业方向','行政班','培养方案','学制','学籍状态','是否在籍','是否在校','校区','辅导员'];
  function pick(seq,label){
    for(var i=0;i<seq.length;i++){
      if(seq[i]!==label) continue;
      for(var j=i+1;j<Math.min(i+4,seq.length);j++){
        var v=seq[j];
        if(LABELS.indexOf(v)>=0) break;
        v=v.replace(/\s*\([^)]*\)\s*$/,'').replace(/\s*（[^）]*）\s*$/,'').trim();
        if(v && v!=='--' && v!=='—') return v;
      }
    }
    return null;
  }
  try{
    fetch('${'$'}{PROFILE_PATH}',{credentials:'same-origin',headers:{'Accept':'text/html'}})
      .then(function(r){ if(!r.ok) throw new Error('HTTP '+r.status); return r.text(); })
      .then(function(t){
        var doc=new DOMParser().parseFromString(t,'text/html');
        var body=doc.body||doc.documentElement;
        var walker=doc.createTreeWalker(body,NodeFilter.SHOW_TEXT,null,false);
        var seq=[],n;
        while((n=walker.nextNode())){
          var s=(n.nodeValue||'').replace(/\s+/g,' ').trim();
          if(s) seq.push(s);
        }
        window.__eamsProfile=JSON.stringify({
          studentId:pick(seq,'学号'),
          college:pick(seq,'管理部门')||pick(seq,'专业院系'),
          major:pick(seq,'专业'),
          adminClass:pick(seq,'行政班'),
          counselor:pick(seq,'辅导员'),
          status:pick(seq,'学籍状态'),
          campus:pick(seq,'校区'),
          grade:pick(seq,'年级'),
          program:pick(seq,'培养方案')
        });
      })
      .catch(function(e){ window.__eamsProfileError=String((e&&e.message)||e); });
  }catch(e){ window.__eamsProfileError=String(e); }
})()""".replace("\${PROFILE_PATH}", "/student/for-std/student-info")

    // 考试 / 成绩：拉取两个页面，收集页面内联的 JSON 数组和带表头的 <table> 行（各最多 300 行），
    // 全部完成后写入 window.__eamsRecords。
    val recordsScript: String = """(function(){
  window.__eamsRecords=null; window.__eamsRecordsError=null;
  var PAGES={exams:'/student/for-std/exam-arrange',grades:'/student/for-std/grade/sheet'};
  function clean(s){ return (s||'').replace(/\s+/g,' ').trim(); }
  function harvest(html){
    var doc=new DOMParser().parseFromString(html,'text/html');
    var arrays=[],tables=[];
    var re=/var\s+([A-Za-z_${'$'}][\w${'$'}]*)\s*=\s*(\[[\s\S]*?\]);/g,m;
    while((m=re.exec(html))){
      try{
        var arr=JSON.parse(m[2]);
        if(arr&&arr.length&&typeof arr[0]==='object') arrays.push({name:m[1],rows:arr.slice(0,300)});
      }catch(e){}
    }
    var ts=doc.querySelectorAll('table');
    for(var i=0;i<ts.length;i++){
      var t=ts[i],heads=[],rows=[];
      var hs=t.querySelectorAll('thead th');
      if(!hs.length) hs=t.querySelectorAll('tr:first-child th, tr:first-child td');
      for(var j=0;j<hs.length;j++) heads.push(clean(hs[j].textContent));
      var trs=t.querySelectorAll('tbody tr');
      if(!trs.length) trs=t.querySelectorAll('tr');
      for(var k=0;k<trs.length;k++){
        var tds=trs[k].querySelectorAll('td');
        if(tds.length<2) continue;
        var cells=[];
        for(var q=0;q<tds.length;q++) cells.push(clean(tds[q].textContent));
        rows.push(cells);
      }
      if(heads.length&&rows.length) tables.push({headers:heads,rows:rows.slice(0,300)});
    }
    return {arrays:arrays,tables:tables};
  }
  var keys=Object.keys(PAGES), out={}, left=keys.length;
  keys.forEach(function(k){
    fetch(PAGES[k],{credentials:'same-origin',headers:{'Accept':'text/html'}})
      .then(function(r){ if(!r.ok) throw new Error('HTTP '+r.status); return r.text(); })
      .then(function(t){ out[k]=harvest(t); })
      .catch(function(e){ out[k]={arrays:[],tables:[],error:String((e&&e.message)||e)}; })
      .then(function(){ if(--left===0) window.__eamsRecords=JSON.stringify(out); });
  });
})()"""

    // 学期 id：从页面的 semesters / currentSemester 中按 abbrEn / abbr 选出当前学期，找不到时取第一项；
    // 失败时返回以 __EAMS_ERROR__ 开头的原因。
    val semesterScript: String = """(function(){
  try{
    function pickId(list, abbr){
      if(typeof list==='string'){ try{ list=JSON.parse(list); }catch(e){ return null; } }
      if(!Array.isArray(list)||list.length===0) return null;
      var p=null;
      if(abbr){ for(var i=0;i<list.length;i++){ var x=list[i]; if(x&&(x.abbrEn===abbr||x.abbr===abbr)){ p=x; break; } } }
      if(!p) p=list[0];
      return p&&(p.id!==undefined?p.id:p.semesterId);
    }
    var sem=window.semesters, cur=window.currentSemester;
    if(!sem||!cur){
      var html=document.documentElement?document.documentElement.innerHTML:'';
      var m=html.match(/var\s+semesters\s*=\s*JSON\.parse\(\s*'([\s\S]*?)'\s*\)/);
      if(!sem&&m){ try{ sem=JSON.parse(m[1]); }catch(e){} }
      if(!cur){ var m2=html.match(/var\s+currentSemester\s*=\s*([\s\S]*?);/); if(m2){ try{ cur=JSON.parse(m2[1]); }catch(e){} } }
    }
    var abbr=(cur&&(cur.abbrEn||cur.abbr||cur.name))||null;
    var id=pickId(sem,abbr);
    if(id===null||id===undefined||isNaN(Number(id))) return '__EAMS_ERROR__ 找不到学期（先在官方页面登录）';
    return String(id);
  }catch(e){ return '__EAMS_ERROR__ '+e; }
})()"""

    // 课表 JSON：路径只允许 /student/ 下且不含 ".."、引号、反斜杠和控制字符，以免注入到 JS 字符串中。
    // 会话失效时可能以 200 返回登录页 HTML，因此非 JSON 内容按错误处理。
    fun fetchScript(path: String): String {
        // Throws IllegalArgumentException before any script is built. The path is spliced into a
        // single-quoted JS literal, so a quote or backslash could close or alter that literal, and
        // a newline (a control character) would break it. For example,
        // "/student/for-std/course-table?id=1" passes, while "/student/../x", "/student/a'b" and
        // "/student" (no trailing slash) all throw.
        require(path.startsWith("/student/") && !path.contains("..") && path.none { it == '\'' || it == '"' || it == '\\' || it.isISOControl() }) { "非法课表请求路径" }
        // The Kotlin template inserts the path when the string is built, and trimIndent removes
        // the shared indentation. The script reads the body even when the status is not OK, and
        // stores 'HTTP <status>' in that case. A body is accepted if the content-type contains
        // "json" or the body's first character is '{'. An HTML login page starting with '<' is
        // therefore rejected, and a body starting with '[' passes only with a JSON content-type.
        // __eamsPayload keeps the raw text, which is not parsed.
        return """
    (function(){
      window.__eamsPayload=null; window.__eamsError=null;
      try{
        fetch('$path',{credentials:'same-origin',headers:{'Accept':'application/json'}})
          .then(function(r){
            return r.text().then(function(t){
              if(!r.ok){ window.__eamsError='HTTP '+r.status; return; }
              var ct=(r.headers&&r.headers.get)?(r.headers.get('content-type')||''):'';
              if(ct.indexOf('json')<0 && t.charAt(0)!=='{'){ window.__eamsError='会话失效：返回的不是课表 JSON'; return; }
              window.__eamsPayload=t;
            });
          })
          .catch(function(e){ window.__eamsError=String(e); });
      }catch(e){ window.__eamsError=String(e); }
    })()
""".trimIndent()
    }

}
