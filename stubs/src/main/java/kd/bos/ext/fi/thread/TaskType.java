// Stand-in for the platform's kd.bos.ext.fi.thread.TaskType: the task kinds the app names; here only a label (see README).
package kd.bos.ext.fi.thread;

public enum TaskType {
    FATVS_UPDATE_SKILL_WARN,
    FATVS_BENEFIT_ESTI_RECAL
}
